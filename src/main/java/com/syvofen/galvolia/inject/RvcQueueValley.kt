/*
 * Tracks the minimum queue depth over one-second windows (now in nanoseconds), reporting the lower
 * of the last completed window's minimum and the running one. Stopping playback, or a gap of a
 * whole window, clears everything, and trimmed lowers both minimums by the removed samples.
 */
package com.syvofen.galvolia.inject

/** Reports a lower bound for the queue depth observed across one whole window. */
internal class RvcQueueValley {
    private val windowNs = 1_000_000_000L
    private var windowStart = -1L
    private var lastObservation = -1L
    private var previous = -1
    private var current = Int.MAX_VALUE

    fun reset() {
        windowStart = -1L
        lastObservation = -1L
        previous = -1
        current = Int.MAX_VALUE
    }

    /** Returns -1 while not playing or before a full window has passed. */
    fun observe(now: Long, queued: Int, playing: Boolean): Int {
        if (!playing) {
            reset()
            return -1
        }
        // A gap of a whole window since the last observation starts over.
        if (lastObservation >= 0 && now - lastObservation >= windowNs) reset()
        if (windowStart < 0) windowStart = now
        lastObservation = now
        current = minOf(current, queued)
        // The finished window's minimum becomes previous, and the new window starts from this
        // depth.
        if (now - windowStart >= windowNs) {
            previous = current
            current = queued
            windowStart = now
        }
        return if (previous < 0) -1 else minOf(previous, current)
    }

    fun trimmed(samples: Int) {
        // Int.MAX_VALUE marks a window with no observation yet and is left alone.
        if (previous >= 0) previous = (previous - samples).coerceAtLeast(0)
        if (current != Int.MAX_VALUE) current = (current - samples).coerceAtLeast(0)
    }
}
