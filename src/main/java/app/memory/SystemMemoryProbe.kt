/*
 * Reports the share of system memory that is free and a pressure level: on macOS from two sysctl
 * values, on Linux from /proc/meminfo, and UNKNOWN on other platforms or when the Linux values are
 * missing or unreadable. The free share is a ratio from 0 to 1, or null on macOS when it cannot be
 * read.
 */
package app.memory

import com.c0x12c.memory.MemoryPressure
import com.c0x12c.memory.SystemMemoryReading
import com.sun.jna.Memory
import com.sun.jna.Platform
import com.sun.jna.platform.mac.SystemB
import com.sun.jna.platform.unix.LibCAPI
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object SystemMemoryProbe {
    fun read(): SystemMemoryReading = when {
        Platform.isMac() -> readMac()
        Platform.isLinux() -> readLinux()
        else -> SystemMemoryReading.UNKNOWN
    }

    private fun readMac(): SystemMemoryReading {
        // Values outside 0..100 become null rather than a bad ratio; 63 becomes 0.63.
        val freePercent = sysctlInt("kern.memorystatus_level")?.takeIf { it in 0..100 }
        val pressureLevel = sysctlInt("kern.memorystatus_vm_pressure_level")
        // Any other level, including an unreadable one, counts as NORMAL.
        val pressure = when (pressureLevel) {
            4 -> MemoryPressure.CRITICAL
            2 -> MemoryPressure.WARN
            else -> MemoryPressure.NORMAL
        }
        return SystemMemoryReading(freePercent?.let { it / 100.0 }, pressure)
    }

    private fun sysctlInt(name: String): Int? = try {
        Memory(4).use { buffer ->
            val size = LibCAPI.size_t.ByReference(buffer.size())
            // The call must succeed and report exactly the 4 bytes of the buffer, otherwise the
            // value is rejected.
            if (SystemB.INSTANCE.sysctlbyname(name, buffer, size, null, LibCAPI.size_t.ZERO) == 0 &&
                size.value.toLong() == buffer.size()
            ) {
                buffer.getInt(0)
            } else {
                null
            }
        }
    } catch (_: LinkageError) {
        // A missing native library or symbol yields null instead of an error.
        null
    }

    private fun readLinux(): SystemMemoryReading {
        val values = try {
            Files.readAllLines(Path.of("/proc/meminfo")).associate { line ->
                val key = line.substringBefore(':')
                // Takes the first number after the colon, e.g. "MemAvailable:  812344 kB" gives
                // 812344; both keys used share the kB unit, so their ratio holds.
                val value = line.substringAfter(':').trim().substringBefore(' ').toLongOrNull()
                key to value
            }
        } catch (_: IOException) {
            return SystemMemoryReading.UNKNOWN
        } catch (_: SecurityException) {
            return SystemMemoryReading.UNKNOWN
        }

        // A zero or absent total would make the ratio meaningless, so it yields UNKNOWN.
        val total = values["MemTotal"]?.takeIf { it > 0 } ?: return SystemMemoryReading.UNKNOWN
        val available = values["MemAvailable"] ?: return SystemMemoryReading.UNKNOWN
        // E.g. 812344 of 16000000 kB gives about 0.051, which is WARN; below 0.05 it would be
        // CRITICAL.
        val freeRatio = (available.toDouble() / total).coerceIn(0.0, 1.0)
        val pressure = when {
            freeRatio < 0.05 -> MemoryPressure.CRITICAL
            freeRatio < 0.15 -> MemoryPressure.WARN
            else -> MemoryPressure.NORMAL
        }
        return SystemMemoryReading(freeRatio, pressure)
    }
}
