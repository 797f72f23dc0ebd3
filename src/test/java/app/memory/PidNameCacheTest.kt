/*
 * Checks that snapshot keeps only entries whose pids are still alive, using one already-exited
 * child and this JVM's own pid.
 */
package app.memory

import kotlin.test.Test
import kotlin.test.assertEquals

class PidNameCacheTest {
    @Test
    fun `snapshot drops exited pids and keeps live ones`() {
        val exited = ProcessBuilder("true").start().apply { waitFor() }.pid()
        val self = ProcessHandle.current().pid()
        val cache = PidNameCache()
        cache.put(exited, "gone")
        cache.put(self, "here")

        assertEquals(mapOf(self to "here"), cache.snapshot())
    }
}
