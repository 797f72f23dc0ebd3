/*
 * Holds one shared map from pid to name; each snapshot first evicts pids whose process has exited,
 * then hands back a copy.
 */
package app.memory

import java.util.concurrent.ConcurrentHashMap

class PidNameCache {
    private val names = ConcurrentHashMap<Long, String>()

    fun put(pid: Long, name: String) {
        names[pid] = name
    }

    fun snapshot(): Map<Long, String> {
        names.keys.removeIf { isDeadPid(it) }
        return HashMap(names)
    }

    /**
     * A pid with no handle counts as dead, so it is evicted too.
     */
    private fun isDeadPid(pid: Long): Boolean =
        ProcessHandle.of(pid).map { !it.isAlive }.orElse(true)

    companion object {
        private val shared = PidNameCache()

        fun getInstance(): PidNameCache {
            return shared
        }
    }
}
