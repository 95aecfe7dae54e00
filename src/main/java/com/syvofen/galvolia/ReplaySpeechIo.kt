/*
 * Adapts an RvcReplayClock to LiveRvc's buffered I/O: the clock supplies input, takes output and
 * reports queued, lost and silence-credit counts.
 */
package com.syvofen.galvolia

private class ReplaySpeechIo(
    private val clock: RvcReplayClock,
    private val produced: ((ShortArray) -> Unit)?,
) : LiveRvc.BufferedIo {
    override fun pull(max: Int): ShortArray = clock.pull(max)
    override fun push(pcm: ShortArray) {
        clock.push(pcm)
        // The optional callback sees each block after the clock has it.
        produced?.invoke(pcm)
    }

    override fun queuedInputSamples(): Int = clock.queuedInputSamples()
    override fun overwrittenInputSamples(): Long = clock.inputLostSamples
    override fun silencePaceCredit(blockSamples: Int): Int = clock.silencePaceCredit(blockSamples)
}
