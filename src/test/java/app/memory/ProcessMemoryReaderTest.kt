/*
 * Reads this JVM's pid, expecting a positive size and a null CPU time, and reads a pid no process
 * can have, expecting no size.
 */
package app.memory

import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProcessMemoryReaderTest {
    @Test
    fun `own pid gives a size and no CPU time`() {
        val reading = ProcessMemoryReader.readTaskReading(ProcessHandle.current().pid())

        assertTrue(reading.memoryBytes!! > 0)
        assertNull(reading.cpuNanos)
    }

    @Test
    fun `a pid that does not exist gives no size`() {
        assertNull(ProcessMemoryReader.readMemoryBytes(Long.MAX_VALUE))
    }
}
