/*
 * Gates reads from a converted-audio ring so playback begins only once the queue reaches base plus
 * adaptive extra depth. Each read call first resets state on a config change, then either pads by
 * returning 0 while priming or drains one frame. A short frame ends priming, counts an underrun
 * and records the shortfall, which the next priming adds as extra depth; stable playback later
 * halves or clears that extra.
 */
package com.syvofen.galvolia.inject

/**
 * Deterministic depth-controller for live RVC output.
 *
 * [read] returns audio only after the converted queue reaches the current target.
 * An underrun starts a new pre-roll and may deepen the target, up to the adaptive
 * block; a stable stretch without another underrun gradually closes that extra depth.
 */
internal class RvcPlayout {
    /**
     * Starts at -1 so the first read always counts as a config change.
     */
    private var base = -1
    private var limit = 0
    private var generation = -1
    var extraSamples = 0
        private set
    /**
     * Padding samples accrued since the last underrun, capped at limit, folded into extraSamples
     * once audio arrives.
     */
    private var late = 0
    private var stable = 0L
    private var lastUnderrunRead = -1L
    private var lastPrimeDepth = 0
    /**
     * Once set, measuredStartReady always returns false; nothing here clears it.
     */
    private var measuredStartInvalid = false
    private var sawStartupAudio = false
    private var startupHold = 0
    private var lastStartupTickNs = Long.MIN_VALUE
    private var observedHoldNs = 0L
    var primed = false
        private set
    @Volatile var underruns = 0L
        private set
    @Volatile var targetSamples = 0
        private set
    var startupPadSamples = 0L
        private set
    var rebufferPadSamples = 0L
        private set
    @Volatile var readSamples = 0L
        private set
    /** True once priming ended early through the measured startup hold. */
    var usedMeasuredStartup = false
        private set

    /**
     * Accrues mixer tick time, each interval capped at 10 ms, while a full block is queued and
     * nothing has been read yet; e.g. a 30 ms hold with 10 ms ticks is ready on the fourth tick.
     */
    private fun measuredStartReady(available: Int, frameSamples: Int, mixerNs: Long): Boolean {
        val window = limit / frameSamples
        if (readSamples > 0L || measuredStartInvalid || available < limit ||
            mixerNs == Long.MIN_VALUE || startupHold < 20 ||
            startupHold % 10 != 0 || startupHold / 10 >= window
        ) {
            lastStartupTickNs = Long.MIN_VALUE; observedHoldNs = 0L; return false
        }
        val previous = lastStartupTickNs; lastStartupTickNs = mixerNs
        if (previous == Long.MIN_VALUE || mixerNs < previous) {
            observedHoldNs = 0L; return false
        }
        val interval = mixerNs - previous
        // A single gap of a whole window (window × 10 ms) disables the measured start.
        if (interval >= window * 10_000_000L) { measuredStartInvalid = true; return false }
        observedHoldNs += minOf(interval, 10_000_000L)
        return observedHoldNs >= startupHold * 1_000_000L
    }

    // Stable samples needed before the extra depth is relaxed.
    private fun relaxWindow(frameSamples: Int): Long =
        minOf(limit * 32L, maxOf(limit * 16L, frameSamples * 500L))

    fun read(
        ring: ShortRing,
        frame: ShortArray,
        baseSamples: Int,
        adaptiveBlockSamples: Int,
        voiceGeneration: Int,
        measuredHoldMs: Int = 0,
        mixerNs: Long = Long.MIN_VALUE,
    ): Int {
        require(frame.size in 1..ring.capacity)
        // Base is at least one frame and at most the ring; block gets whatever capacity is left,
        // so base plus block always fits.
        val newBase = baseSamples.coerceIn(frame.size, ring.capacity)
        val maxPreRoll = ring.capacity - newBase
        val block = adaptiveBlockSamples.coerceIn(0, maxPreRoll)
        val changed = newBase != base || block != limit || generation != voiceGeneration
        if (changed) {
            base = newBase
            limit = block
            generation = voiceGeneration
            extraSamples = 0
            late = 0
            stable = 0L
            lastUnderrunRead = -1L
            lastPrimeDepth = 0
            targetReason = "config"
        }
        // Changing the hold after startup audio has been seen disables the measured start; tick
        // tracking restarts either way.
        if (changed || measuredHoldMs != startupHold) {
            if (sawStartupAudio) measuredStartInvalid = true
            startupHold = measuredHoldMs
            lastStartupTickNs = Long.MIN_VALUE; observedHoldNs = 0L
        }
        if (!primed) {
            val available = ring.size()
            // Grow the refill target by the padding accumulated since the underrun,
            // up to the adaptive block.
            if (available > 0 && late > 0) {
                val increase = minOf(late, limit - extraSamples)
                if (increase > 0) {
                    extraSamples += increase
                    targetReason = "rebuffer"
                }
                late = 0
            }
            targetSamples = base + extraSamples
            if (available < targetSamples) {
                if (readSamples == 0L && available > 0) sawStartupAudio = true
                // The measured start applies only when the adaptive block was not clamped.
                if (block != adaptiveBlockSamples ||
                    !measuredStartReady(available, frame.size, mixerNs)
                ) {
                if (readSamples == 0L) startupPadSamples += frame.size else {
                    rebufferPadSamples += frame.size
                }
                // While nothing has arrived, late grows by up to a frame per call, never past
                // limit.
                if (late > 0) late += minOf(frame.size, limit - late)
                return 0
                } else usedMeasuredStartup = true
            }
            primed = true
            lastPrimeDepth = available
        }
        return ring.read(frame, 0, frame.size).also { read ->
            readSamples += read
            if (read < frame.size) {
                primed = false; underruns++
                // A second underrun soon after the last one deepens the target
                // towards the depth the queue was last primed with.
                if (block > 0 && lastUnderrunRead >= 0 &&
                    readSamples - lastUnderrunRead < block * 32L) {
                    val estimate = (lastPrimeDepth.toLong() + frame.size - base).coerceIn(0, block.toLong())
                    if (estimate > extraSamples) { extraSamples = estimate.toInt(); targetReason = "deeper" }
                }
                lastUnderrunRead = readSamples
                val increase = frame.size - read; rebufferPadSamples += increase
                // The shortfall seeds late so the next priming deepens the target by it.
                late = minOf(increase, limit)
                stable = 0L
            } else if (extraSamples > 0) {
                stable += read
                if (stable >= relaxWindow(frame.size)) {
                    // e.g. frame 480: extra 2000 halves to 1000, then 1000 ≤ 1440 drops to 0.
                    extraSamples = if (extraSamples > frame.size * 3) extraSamples / 2 else 0
                    stable = 0L; targetReason = "stable"
                }
            }
            targetSamples = base + extraSamples
        }
    }
    /**
     * Label of the last target change: start, config, rebuffer, deeper or stable.
     */
    var targetReason = "start"
        private set
}

/**
 * Samples to keep when trimming the queue before the first speech: at least
 * [requestedKeep], and everything above the valley less [reserve].
 */
internal fun firstSpeechTrimKeep(
    queued: Int, valley: Int, requestedKeep: Int, reserve: Int,
): Int =
    if (reserve <= 0) requestedKeep
    else maxOf(requestedKeep, queued - (valley - reserve).coerceAtLeast(0))
