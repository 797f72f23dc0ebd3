/*
 * Starts real child processes and reads them through a collector built with its own PidNameCache,
 * then checks the rows it returns. A second test checks that a GC request clears a weakly held
 * array. Every started process and its descendants are destroyed after each test.
 */
package app.memory

import kotlinx.coroutines.runBlocking
import java.lang.ref.WeakReference
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProcessMemoryCollectorTest {
    private val started = mutableListOf<Process>()

    private fun start(vararg command: String) = ProcessBuilder(*command).start().also { started += it }

    @AfterTest
    fun stopChildren() = started.forEach { process ->
        process.descendants().forEach { it.destroy() }
        process.destroy()
    }

    @Test
    fun `snapshot lists the tree with names, sizes and app names, largest first`() = runBlocking {
        val shell = start("sh", "-c", "sleep 30 & wait")
        val sleeper = start("sleep", "30")
        // Polls every 50 ms until the shell has forked its background sleep, so the grandchild
        // exists before the snapshot.
        val grandchild = generateSequence { Thread.sleep(50); shell.children().findFirst() }.first { it.isPresent }.get()
        val cache = PidNameCache()
        cache.put(shell.pid(), "worker-app")
        cache.put(ProcessHandle.current().pid(), "self")

        val memory = ProcessMemoryCollector(nameCache = cache).readAsync()

        val rows = memory.processes.associateBy { it.pid }
        // The rows hold children and grandchildren but not this JVM, whose size is in
        // selfResidentBytes.
        assertEquals(setOf(shell.pid(), sleeper.pid(), grandchild.pid()), rows.keys)
        assertEquals(shell.info().command().get().substringAfterLast('/'), rows.getValue(shell.pid()).name)
        assertEquals("sleep", rows.getValue(grandchild.pid()).name)
        assertEquals("worker-app", rows.getValue(shell.pid()).appName)
        // The grandchild has no cache entry and takes worker-app from its parent shell.
        assertEquals("worker-app", rows.getValue(grandchild.pid()).appName)
        assertNull(rows.getValue(sleeper.pid()).appName)
        val sizes = memory.processes.map { assertNotNull(it.residentBytes) }
        assertEquals(sizes.sortedDescending(), sizes)
        // The tree total is the JVM's own size plus every row, e.g. 100 + 30 + 20 = 150.
        assertEquals(memory.selfResidentBytes!! + sizes.sum(), memory.treeResidentBytes)
        assertTrue(memory.heapUsedBytes in 1..memory.heapCommittedBytes && memory.heapCommittedBytes <= memory.heapLimitBytes)
    }

    @Test
    fun `runGcAsync collects garbage`() = runBlocking {
        // The 1 MiB array is reachable only weakly, so a completed collection clears it.
        val garbage = WeakReference(ByteArray(1 shl 20))
        ProcessMemoryCollector().runGcAsync()
        assertNull(garbage.get())
    }
}
