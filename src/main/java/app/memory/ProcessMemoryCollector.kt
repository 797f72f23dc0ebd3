/*
 * Builds one memory sample of this JVM and the processes ProcessTreeScanner returns for it: heap
 * figures from the MXBean, resident bytes per process, a display name, and an app name taken from
 * the nearest named ancestor in PidNameCache. readAsync and runGcAsync run their blocking work on
 * the IO dispatcher, where cancellation interrupts it.
 */
package app.memory

import com.c0x12c.memory.AppMemory
import com.c0x12c.memory.ProcessMemory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean

class ProcessMemoryCollector(
    private val process: ProcessHandle = ProcessHandle.current(),
    private val memoryBean: MemoryMXBean = ManagementFactory.getMemoryMXBean(),
    private val nameCache: PidNameCache = PidNameCache.getInstance(),
) {
    suspend fun readAsync() = runInterruptible(Dispatchers.IO) { collect() }
    suspend fun runGcAsync() = runInterruptible(Dispatchers.IO) { gc() }

    private fun collect(): AppMemory {
        val heap = memoryBean.heapMemoryUsage
        // A heap max of -1 (undefined) or 0 falls back to Runtime.maxMemory.
        val heapLimitBytes = heap.max.takeIf { it > 0 } ?: Runtime.getRuntime().maxMemory()
        val selfResidentBytes = ProcessMemoryReader.readMemoryBytes(process.pid())
        val processes = ProcessTreeScanner.scan(process)
        val names = nameCache.snapshot()
        // Parent pids are gathered once so findAppName can walk ancestry from this map; a missing
        // parent maps to null.
        val parents = processes.associate { it.pid() to it.parent().pidOf() }
        // Results are sorted by resident bytes descending, with unknown sizes ranked as -1 and so
        // last, then by name and pid for a fixed order.
        val processMemories = processes
            .mapNotNull { handle ->
                val info = handle.info()
                val residentBytes = ProcessMemoryReader.readMemoryBytes(handle.pid())
                // Memory is read before the liveness check, so a process that exits during the
                // read is dropped rather than reported.
                if (!handle.isAlive) return@mapNotNull null

                ProcessMemory(
                    pid = handle.pid(),
                    name = ProcessNameResolver.resolve(
                        processName = info.command().orElse(null),
                        args = info.arguments().map(Array<String>::toList).orElse(emptyList()),
                    ),
                    residentBytes = residentBytes,
                    appName = names.findAppName(handle.pid(), parents),
                )
            }
            .sortedWith(
                compareByDescending<ProcessMemory> { it.residentBytes ?: -1L }
                    .thenBy { it.name }
                    .thenBy { it.pid },
            )
        // The tree total is null when this process's own size is unknown; children with unknown
        // size add 0. E.g. self 100 MB plus children of 40 MB and unknown gives 140 MB.
        val treeResidentBytes = selfResidentBytes?.let { residentBytes ->
            residentBytes + processMemories.sumOf { it.residentBytes ?: 0L }
        }

        return AppMemory(
            timestampEpochMillis = System.currentTimeMillis(),
            heapUsedBytes = heap.used,
            heapCommittedBytes = heap.committed,
            heapLimitBytes = heapLimitBytes,
            selfResidentBytes = selfResidentBytes,
            processes = processMemories,
            treeResidentBytes = treeResidentBytes,
        )
    }

    // Walks up the parent chain until a named pid is found, stopping at this process or on a cycle.
    private fun Map<Long, String>.findAppName(
        pid: Long,
        parents: Map<Long, Long?>,
    ): String? {
        val visited = HashSet<Long>()
        var candidate: Long? = pid
        while (candidate != null) {
            // E.g. for the chain 300 -> 200 -> 100 where 100 is this process, 300 and 200 are
            // looked up, and reaching 100 ends the walk with null if neither was named.
            if (candidate == process.pid() || !visited.add(candidate)) break
            get(candidate)?.let { return it }
            candidate = parents[candidate]
        }
        return null
    }

    private fun gc() = System.gc()

    /**
     * An absent parent handle gives null.
     */
    private fun java.util.Optional<ProcessHandle>.pidOf(): Long? = orElse(null)?.pid()
}
