/*
 * Adapts an RvcReplayClock to LiveRvc's buffered I/O: the clock supplies input, takes output and
 * reports queued, lost and silence-credit counts. RvcReplayClock plays recorded speech to the engine
 * at real-time pace, as a microphone would, and plays its output back on the same clock.
 */
package com.syvofen.galvolia

class ReplaySpeechIo(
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

/**
 * 把录好的 48 kHz 语音 [speech] 按真实时间当麦克风放给引擎：从第一次 [pull] 起按 [sampleRate] 到达，放完后接着是静音；
 * 引擎没及时取、积压超过 [capacity] 的旧输入被覆盖，记入 [inputLostSamples]。交回的输出从第一次 [push] 起按同一速率
 * 播放；还没播到的部分（留一块余量）就是静音时可以先等的 [silencePaceCredit]。[nowNs] 是时钟。
 */
class RvcReplayClock(
    private val speech: ShortArray,
    val sampleRate: Int = LiveRvc.SR,
    private val capacity: Int = sampleRate,
    private val nowNs: () -> Long = System::nanoTime,
) {
    private var inStart = Long.MIN_VALUE
    private var outStart = Long.MIN_VALUE
    private var read = 0L
    @Volatile var inputLostSamples = 0L
        private set
    @Volatile var outputSamples = 0
        private set

    private fun since(t: Long) = if (t == Long.MIN_VALUE) 0L else (nowNs() - t) * sampleRate / 1_000_000_000L

    @Synchronized
    fun queuedInputSamples(): Int {
        var q = since(inStart) - read
        if (q > capacity) { inputLostSamples += q - capacity; read += q - capacity; q = capacity.toLong() }
        return q.toInt()
    }

    @Synchronized
    fun pull(max: Int): ShortArray {
        if (inStart == Long.MIN_VALUE) inStart = nowNs()
        val n = minOf(max, queuedInputSamples())
        val r = ShortArray(n) { i -> (read + i).let { if (it < speech.size) speech[it.toInt()] else 0 } }
        read += n
        return r
    }

    @Synchronized
    fun push(pcm: ShortArray) {
        if (outStart == Long.MIN_VALUE) outStart = nowNs()
        outputSamples += pcm.size
    }

    @Synchronized
    fun silencePaceCredit(blockSamples: Int): Int =
        (outputSamples - since(outStart) - blockSamples).coerceAtLeast(0L).toInt()
}
