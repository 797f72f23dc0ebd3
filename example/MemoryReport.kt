/*
 * Starts two child processes, one of them a shell that forks its own sleep, and tags the shell's
 * pid in the shared PidNameCache singleton. It then prints the collector's heap and per-process
 * readings, the heap after a GC request, the machine-wide probe and raw task readings. Finally it
 * destroys everything it started.
 */
package example

import app.memory.PidNameCache
import app.memory.ProcessMemoryCollector
import app.memory.ProcessMemoryReader
import app.memory.SystemMemoryProbe
import kotlinx.coroutines.runBlocking

/** What an embedding program does: starts processes, names one, and prints what the library reads. */
fun main() = runBlocking {
    val sleeper = ProcessBuilder("sleep", "30").start()
    val shell = ProcessBuilder("sh", "-c", "sleep 30 & wait").start()
    // The collector tests show this name also appears on the shell's background sleep, which has
    // no entry of its own.
    PidNameCache.getInstance().put(shell.pid(), "worker-app")
    Thread.sleep(500) // lets the shell start its own sleep

    val collector = ProcessMemoryCollector()
    val memory = collector.readAsync()
    println("heap used ${memory.heapUsedBytes}, committed ${memory.heapCommittedBytes}, limit ${memory.heapLimitBytes}")
    println("own resident ${memory.selfResidentBytes}")
    for (row in memory.processes) {
        println("  pid ${row.pid} ${row.name}: ${row.residentBytes} bytes, app ${row.appName}")
    }
    println("tree resident ${memory.treeResidentBytes}")

    collector.runGcAsync()
    // The before value comes from the first snapshot, which is an immutable data class, so only
    // the second readAsync reflects the GC.
    println("heap used before gc ${memory.heapUsedBytes}, after ${collector.readAsync().heapUsedBytes}")

    val system = SystemMemoryProbe.read()
    println("system free fraction ${system.freeFraction}, pressure ${system.pressure}")

    println("own task reading ${ProcessMemoryReader.readTaskReading(ProcessHandle.current().pid())}")
    // Uses a pid that no process can have.
    println("missing pid reading ${ProcessMemoryReader.readTaskReading(Long.MAX_VALUE)}")
    println("absolute time ${ProcessMemoryReader.readAbsoluteTime()}")

    // The shell's background sleep is not one of the started Process objects, so it is reached
    // through descendants.
    shell.descendants().forEach { it.destroy() }
    shell.destroy()
    sleeper.destroy()
}
