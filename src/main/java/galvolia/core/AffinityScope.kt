package galvolia.core

/**
 * Runs work with the calling thread pinned to target and puts the previous mask back afterwards.
 * read and write are the thread's own mask calls; a write that fails or a mask that reads back
 * different goes to fail, and work still runs. verify gets the mask read after pinning.
 * restoreFailure gets the mask to restore and the one read back when restoring did not hold.
 */
internal object AffinityScope {
    fun <T> run(
        target: Set<Int>,
        read: () -> Set<Int>?,
        write: (Set<Int>) -> Boolean,
        verify: (Set<Int>?) -> Unit,
        fail: (String) -> Unit,
        work: () -> T,
        restoreFailure: (Set<Int>?, Set<Int>?) -> Unit,
    ): T {
        val previous = read()
        if (!write(target)) fail("set affinity $target failed")
        val pinned = read()
        if (pinned != target) fail("affinity $pinned expected $target")
        verify(pinned)
        try {
            return work()
        } finally {
            if (previous == null || !write(previous) || read() != previous) restoreFailure(previous, read())
        }
    }
}
