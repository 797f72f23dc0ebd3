/*
 * Reads the machine's memory once and checks that the free fraction lies in 0..1. It also checks
 * that the pressure follows the thresholds, e.g. 0.10 is below 0.15 but not 0.05, so WARN.
 */
package app.memory

import com.c0x12c.memory.MemoryPressure
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class SystemMemoryProbeTest {
    @Test
    fun `read gives the free fraction of meminfo and its pressure`() {
        val reading = SystemMemoryProbe.read()

        val fraction = assertNotNull(reading.freeFraction)
        assertTrue(fraction in 0.0..1.0)
        val expected = when {
            fraction < 0.05 -> MemoryPressure.CRITICAL
            fraction < 0.15 -> MemoryPressure.WARN
            else -> MemoryPressure.NORMAL
        }
        assertEquals(expected, reading.pressure)
    }
}
