package com.syvofen.galvolia.inject

/**
 * Fixed-size queue of PCM shorts shared by one writer and one reader. A write into a full ring
 * drops the oldest samples (overwritten); trim drops the oldest down to a count (trimmed). Stats
 * counts since creation, so the samples read out are written - queued - overwritten - trimmed.
 */
internal class ShortRing(val capacity: Int) {
    class Stats(val written: Long, val queued: Long, val overwritten: Long, val trimmed: Long)

    private val buf = ShortArray(capacity)
    private var head = 0
    private var count = 0
    private var written = 0L
    private var overwritten = 0L
    private var trimmed = 0L

    @Synchronized fun size(): Int = count

    @Synchronized fun write(src: ShortArray, off: Int, n: Int) {
        for (i in off until off + n) {
            if (count == capacity) { head = (head + 1) % capacity; count--; overwritten++ }
            buf[(head + count) % capacity] = src[i]; count++
        }
        written += n
    }

    /** Copies up to n of the oldest samples into dst at off; returns how many. */
    @Synchronized fun read(dst: ShortArray, off: Int, n: Int): Int {
        val taken = minOf(n, count)
        for (i in 0 until taken) dst[off + i] = buf[(head + i) % capacity]
        head = (head + taken) % capacity; count -= taken
        return taken
    }

    /** Drops the oldest samples so that at most keep stay queued. */
    @Synchronized fun trim(keep: Int) {
        val drop = count - keep.coerceAtLeast(0)
        if (drop <= 0) return
        head = (head + drop) % capacity; count -= drop; trimmed += drop
    }

    @Synchronized fun stats() = Stats(written, count.toLong(), overwritten, trimmed)
}
