package ai.decoy.app.detect

/**
 * Bounded LRU of recently seen (pkg, sender, text) keys, so a repeated message
 * is processed once.
 */
class Dedupe(private val capacity: Int = 200) {
    /**
     * Access order means every lookup or put refreshes a key, so the least recently seen key is
     * evicted.
     */
    private val seen = object : LinkedHashMap<Int, Unit>(capacity, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Unit>?) = size > capacity
    }

    /** @return true the first time this (pkg, sender, text) is seen. */
    @Synchronized
    fun firstTime(pkg: String, sender: String, text: String): Boolean {
        // Only the hash is stored, so messages with equal hashes count as the same.
        val key = listOf(pkg, sender, text).hashCode()
        val isNew = key !in seen
        seen[key] = Unit
        return isNew
    }
}
