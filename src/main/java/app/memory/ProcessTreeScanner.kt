package app.memory

object ProcessTreeScanner {
    /** Every process under the given one, children and their children, not the process itself. */
    fun scan(process: ProcessHandle): List<ProcessHandle> = process.descendants().toList()
}
