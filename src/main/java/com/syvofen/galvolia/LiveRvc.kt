package com.syvofen.galvolia

/**
 * Caps a planned RVC silence wait at the real-time duration of the given output samples,
 * less a 10 ms margin. Without output samples or a positive plan, the plan is returned as is.
 */
fun rvcSilenceWaitMs(plannedMs: Long, outputSamples: Int?, sampleRate: Int): Long =
    if (plannedMs <= 0L || outputSamples == null) plannedMs
    else minOf(plannedMs, (outputSamples * 1000L / sampleRate - 10L).coerceAtLeast(0L))
