package app.memory

import com.c0x12c.memory.TaskReading
import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import com.sun.jna.platform.mac.SystemB
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Cross-platform readers for per-PID memory / CPU-time. macOS uses
 * proc_pid_rusage + proc_pidinfo; Linux reads `/proc/$pid/status`.
 */
object ProcessMemoryReader {

    /** mach_absolute_time on macOS; null on every other platform. */
    private val machAbsoluteTimeFn: Function? = if (Platform.isMac()) {
        // A missing symbol raises LinkageError, which leaves this null instead of failing class
        // initialisation.
        try { NativeLibrary.getInstance("System").getFunction("mach_absolute_time") } catch (e: LinkageError) { null }
    } else null

    /** `proc_pid_rusage` from the System library — supplies `ri_phys_footprint`. */
    private val procPidRusageFn: Function? = if (Platform.isMac()) {
        try { NativeLibrary.getInstance("System").getFunction("proc_pid_rusage") } catch (e: LinkageError) { null }
    } else null

    fun readAbsoluteTime(): Long? = machAbsoluteTimeFn?.invokeLong(emptyArray())

    /** Reads RSS, CPU time (macOS with mach_absolute_time only) and physical footprint. */
    fun readTaskReading(pid: Long): TaskReading = when {
        // CPU time is filled only when mach_absolute_time resolved; otherwise the macOS branch
        // below reports memory without it.
        machAbsoluteTimeFn != null -> {
            val info = readProcTaskInfo(pid)
            if (info != null) {
                TaskReading(
                    memoryBytes = info.pti_resident_size,
                    cpuNanos = info.pti_total_user + info.pti_total_system,
                    physFootprintBytes = readPhysFootprint(pid),
                )
            } else {
                TaskReading.UNKNOWN
            }
        }
        Platform.isMac() -> readProcTaskInfo(pid)?.let {
            TaskReading(
                memoryBytes = it.pti_resident_size,
                cpuNanos = null,
                physFootprintBytes = readPhysFootprint(pid),
            )
        } ?: TaskReading.UNKNOWN
        // Linux supplies RSS only; CPU time stays null.
        Platform.isLinux() -> TaskReading(memoryBytes = readLinuxRss(pid), cpuNanos = null)
        else -> TaskReading.UNKNOWN
    }

    /** RSS-only read for callers that don't need CPU time. */
    fun readMemoryBytes(pid: Long): Long? = readTaskReading(pid).memoryBytes

    /**
     * macOS-only. Reads `proc_pid_rusage(RUSAGE_INFO_V2)` and extracts
     * `ri_phys_footprint`, which sits at byte offset 72 of `rusage_info_v2`.
     * Non-positive values are treated as missing.
     */
    private fun readPhysFootprint(pid: Long): Long? {
        val fn = procPidRusageFn ?: return null
        // The buffer only needs to reach offset 72 plus 8 bytes; 512 leaves headroom.
        val buf = Memory(512)
        // pid is narrowed to Int for the native call; a nonzero return means no usage data.
        val rc = fn.invokeInt(arrayOf<Any>(pid.toInt(), RUSAGE_INFO_V2, buf))
        if (rc != 0) return null
        val footprint = buf.getLong(PHYS_FOOTPRINT_OFFSET)
        return footprint.takeIf { it > 0 }
    }

    private fun readProcTaskInfo(pid: Long): SystemB.ProcTaskInfo? {
        val info = SystemB.ProcTaskInfo()
        val size = SystemB.INSTANCE.proc_pidinfo(
            pid.toInt(),
            SystemB.PROC_PIDTASKINFO,
            0,
            info,
            info.size(),
        )
        // proc_pidinfo returns the number of bytes it filled, so anything short of the full struct
        // (including 0 on failure) is treated as no reading.
        return if (size == info.size()) info else null
    }

    /**
     * Example: "VmRSS:\t  12345 kB" gives 12345 * 1024 = 12641280 bytes; a missing VmRSS line or
     * unparsable number gives null, as does an unreadable status file.
     */
    private fun readLinuxRss(pid: Long): Long? = try {
        Files.newBufferedReader(Path.of("/proc/$pid/status")).use { reader ->
            // Format: "VmRSS:\t  12345 kB"
            reader.lineSequence()
                .firstOrNull { it.startsWith("VmRSS:") }
                ?.substringAfter(':')
                ?.trim()
                ?.substringBefore(' ')
                ?.toLongOrNull()
                ?.times(1024L)
        }
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    }

    private const val RUSAGE_INFO_V2 = 2
    private const val PHYS_FOOTPRINT_OFFSET = 72L
}
