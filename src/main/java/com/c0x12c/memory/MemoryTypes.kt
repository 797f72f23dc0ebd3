package com.c0x12c.memory

/** One process's memory and CPU time; a null field was not read. */
data class TaskReading(
    val memoryBytes: Long?,
    val cpuNanos: Long?,
    val physFootprintBytes: Long? = null,
) {
    companion object {
        val UNKNOWN = TaskReading(memoryBytes = null, cpuNanos = null)
    }
}

/** One process under this one, with the app it belongs to. */
data class ProcessMemory(
    val pid: Long,
    val name: String,
    val residentBytes: Long?,
    val appName: String?,
)

/** This program's heap and resident size, and those of the processes it started. */
data class AppMemory(
    val timestampEpochMillis: Long,
    val heapUsedBytes: Long,
    val heapCommittedBytes: Long,
    val heapLimitBytes: Long,
    val selfResidentBytes: Long?,
    val processes: List<ProcessMemory>,
    val treeResidentBytes: Long?,
)

enum class MemoryPressure { NORMAL, WARN, CRITICAL }

/** The machine's free memory as a fraction of its total, and its pressure. */
data class SystemMemoryReading(
    val freeFraction: Double?,
    val pressure: MemoryPressure,
) {
    companion object {
        val UNKNOWN = SystemMemoryReading(freeFraction = null, pressure = MemoryPressure.NORMAL)
    }
}
