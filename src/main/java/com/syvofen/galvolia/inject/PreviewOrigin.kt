/*
 * Anchors one preview segment so mic-ring counters convert into absolute converted-output
 * positions, letting callers measure remaining output lag.
 */
package com.syvofen.galvolia.inject

/** Origin of a preview segment, anchored to mic and output positions. */
internal class PreviewOrigin(
    val session: Int,
    val generation: Int,
    mic: ShortRing.Stats,
    private val outputBase: Long,
) {
    /**
     * Mic samples already read out at construction; e.g. written 1000, queued 200 gives 800.
     */
    private val previousInput = mic.written - mic.queued - mic.overwritten - mic.trimmed

    /** Absolute converted-output position that the current mic position would occupy once mixed. */
    fun target(mic: ShortRing.Stats, crossfadeSamples: Int): Long =
        outputBase + mic.written - mic.overwritten - mic.trimmed -
            previousInput + crossfadeSamples

    /**
     * Target less output already consumed, floored at zero.
     */
    fun pendingAtMixer(mic: ShortRing.Stats, output: ShortRing.Stats): Long =
        (target(mic, 0) - (output.written - output.queued)).coerceAtLeast(0L)
}
