/*
 * Collects mono PCM for a preview into a fixed buffer, first while held and then for a bounded
 * tail after release. release fixes the stop point: with a clock, capture runs until the output
 * position reaches the target sample, and without one it runs for an estimated count. append
 * copies blocks and calls finish with the stop reason. finish takes effect once and releases
 * waiters on finished.
 */
package com.syvofen.galvolia.inject

import java.util.concurrent.CountDownLatch
import kotlin.math.min

class PreviewCapture(
    heldLimit: Int,
    val maxTail: Int,
    val inputLossAtPress: Long,
    val outputLossAtPress: Long,
) {
    /**
     * Sized for the held part plus the longest tail.
     */
    val pcm = ShortArray(heldLimit + maxTail)
    private var target = 0L
    var length: Int = 0
        private set
    private var origin: PreviewOrigin? = null
    private var fallbackLimited = false
    var end: String? = null
        private set
    var releaseAt = -1
        private set
    val finished = CountDownLatch(1)
    /**
     * Before release the whole buffer may fill, which ends with sampleLimit.
     */
    private var stopAt = pcm.size

    internal fun release(clock: PreviewOrigin?, targetSample: Long, estimate: Int) {
        // Only the first release counts.
        if (releaseAt >= 0) return
        releaseAt = length
        origin = clock; target = targetSample
        val requested = if (clock != null) maxTail else estimate.coerceAtLeast(0)
        // Example: size 1000, length 900, maxTail 200, estimate 150, no clock gives stopAt = 900 +
        // min(150, min(200, 100)) = 1000, and fallbackLimited becomes true since 100 < 150.
        stopAt = releaseAt + min(requested, min(maxTail, pcm.size - releaseAt))
        fallbackLimited = clock == null && stopAt - length < requested
    }

    fun append(
        mono: ShortArray,
        n: Int,
        generation: Int,
        position: Long,
        inputLoss: Long,
        outputLoss: Long,
    ): Boolean {
        if (end != null) return false
        val copied = min(n, stopAt - length)
        mono.copyInto(pcm, length, 0, copied)
        length += copied
        val reason = when {
            // A clock generation change ends capture at once, even before the tail fills.
            origin != null && origin!!.generation != generation -> "generationChanged"
            origin != null && position >= target ->
                if (inputLoss == inputLossAtPress && outputLoss == outputLossAtPress) "outputPosition" else "outputPositionWithLoss"
            length < stopAt -> return false
            // estimated is used only when the fallback tail got its full requested length.
            releaseAt >= 0 && origin == null && !fallbackLimited -> "estimated"
            else -> "sampleLimit"
        }
        return finish(reason)
    }

    fun finish(reason: String): Boolean {
        if (end != null) return false
        end = reason; finished.countDown(); return true
    }
}
