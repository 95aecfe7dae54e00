/*
 * Shifts the spectral envelope (formants) of a mono float stream in place while leaving pitch
 * alone, with a short-time FFT. process records input into a power-of-two ring; every hop samples,
 * computeFrame analyses the newest nFft samples, estimates a smooth log envelope by cepstral
 * liftering, resamples it by 2^(semitones/12) and applies the ratio as per-bin gains. The result
 * is overlap-added into acc, and shiftAcc moves each finished hop into the output queue rq. The
 * mode switches between a bypass that only records and an active path, with cross-fades at both
 * transitions. setSemitones only writes a volatile target, which process reads once per call.
 */
package galvolia.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

class FormantEnvShifter(
    val sampleRate: Int = 48000,
    val hop: Int = sampleRate / 100,
    val nFft: Int = hop * 4,
    val lifter: Int = (sampleRate / 1000.0).roundToInt().coerceAtLeast(8),
    val iters: Int = 20,
    val smooth: Double = 0.6
) {
    init {
        // With the defaults at 48 kHz, hop = 480, nFft = 1920 and lifter = 48, which pass both
        // checks.
        require(hop in 1..nFft && nFft % 4 == 0) { "nFft 必须是 4 的倍数且 ≥ hop" }
        require(lifter in 1 until nFft / 4)
    }

    /** 处理延迟（样本）= nFft - hop + 输出欠载时累计的额外延迟 */
    val latencySamples: Int get() = nFft - hop + extraDelay
    val latencyMs: Float get() = latencySamples * 1000f / sampleRate

    private val nb = nFft / 2 + 1
    private val half = nFft / 2

    /**
     * Periodic Hann window, applied once before the forward FFT and once after the inverse, so
     * frames overlap-add with win² weights.
     */
    private val win = DoubleArray(nFft) { 0.5 - cos(it * 2 * PI / nFft) * 0.5 }
    private val win2 = DoubleArray(nFft) { win[it] * win[it] }
    /**
     * den[j] sums win² over every frame that overlaps offset j of a hop; dividing acc by it undoes
     * the overlap-add gain. The 1e-8 floor avoids dividing by zero.
     */
    private val den = DoubleArray(hop).also { d ->
        var s = 0
        while (s < nFft) {
            val e = minOf(hop, nFft - s)
            for (j in 0 until e) d[j] += win2[s + j]
            s += hop
        }
        for (j in 0 until hop) if (d[j] < 1e-8) d[j] = 1e-8
    }

    /** 激活时预热的帧数 = ceil((nFft - hop) / hop) */
    private val primeFrames = (nFft - hop + hop - 1) / hop

    private val rfft = RealFft(nFft)
    private val dct = Dct1(half)

    // ===== 环形输入缓冲（2 的幂） =====
    private val ringSize = Integer.highestOneBit(nFft + primeFrames * hop + hop).shl(1)
    private val ring = FloatArray(ringSize)
    private val mask = ringSize - 1
    /**
     * total counts every sample ever recorded, and nextEnd is the absolute index where the next
     * analysis frame ends.
     */
    private var total = 0L
    private var nextEnd = 0L

    // ===== 重叠相加 =====
    // 输出队列 rq 为环形缓冲，容量不足时翻倍
    private val acc = DoubleArray(nFft)
    private var rq = FloatArray(Integer.highestOneBit(nFft).shl(2))
    private var qHead = 0
    private var qLen = 0

    // ===== 开关状态 =====
    private enum class Mode { BYPASS, ACTIVE }

    private var mode = Mode.BYPASS
    private var extraDelay = 0            // 输出队列发生 underflow 时累计的后加延迟
    private var identityHeld = 0L         // 已连续以恒等模式运行的样本数(>=1s 才切到 bypass)
    var underflows = 0L                   // 生效期输出欠载次数
        private set
    var frames = 0L                       // 已计算的帧数
        private set

    // ===== 帧缓冲 =====
    private val fr = DoubleArray(nFft)
    private val sRe = DoubleArray(nb)
    private val sIm = DoubleArray(nb)
    private val lm = DoubleArray(nb)
    private val env = DoubleArray(nb)
    private val tmp = DoubleArray(nb)
    private val cep = DoubleArray(nb)
    private val envPrev = DoubleArray(nb)
    private var envPrevOk = false
    private val nenv = DoubleArray(nb)

    // 包络插值缓存
    private val wI0 = IntArray(nb)
    private val wFr = DoubleArray(nb)
    private var warpAlpha = Double.NaN

    // 输出交叉淡入块（hop 样本），升余弦
    private val xf = FloatArray(hop) { (0.5 - cos(Math.PI * (it + 0.5) / hop) * 0.5).toFloat() }
    private var yBuf = FloatArray(0)

    // 目标偏移：写端(setter) / 读端(音频线程 process) 分离
    @Volatile private var target = 0f
    var semitones = 0f
        private set
    /**
     * NaN maps to 0 and the value is clamped to ±12; the audio thread picks it up on its next
     * process call.
     */
    fun setSemitones(st: Float) { target = if (st.isNaN()) 0f else st.coerceIn(-MAX_SEMIS, MAX_SEMIS) }
    val active: Boolean get() = mode == Mode.ACTIVE

    /**
     * underflows, frames, warpAlpha and the queued rq samples survive a reset.
     */
    fun reset() {
        mode = Mode.BYPASS; total = 0; nextEnd = 0
        ring.fill(0f)
        acc.fill(0.0); qHead = 0; qLen = 0
        extraDelay = 0; identityHeld = 0
        envPrevOk = false
        semitones = 0f
    }

    fun process(buf: FloatArray, off: Int = 0, len: Int = buf.size - off) {
        // target 每次调用只读一次
        val g = target; val st = if (abs(g) < BYPASS_EPS) 0f else g
        if (len <= 0) return

        // 生效期
        if (mode != Mode.BYPASS) {
            semitones = if (st == 0f) 0f else st
            if (st != 0f) {
                identityHeld = 0
                prepareWarp(st)
                // runActive returns the shared yBuf, so its contents must be copied out before the
                // next call.
                val proc = runActive(buf, off, len, identity = false)
                System.arraycopy(proc, 0, buf, off, len)
                return
            }
            // quiet also checks the ring samples still inside the latency window and everything
            // queued, so a pending tail is not cut off.
            if (quiet(buf, off, len)) {
                // 完全静音：直接切 bypass
                record(buf, off, len); toBypass(); return
            }
            // 接近 0 档：以恒等模式继续输出，满 1s 后淡出到直通
            val wet = runActive(buf, off, len, identity = true)
            identityHeld += len
            // sampleRate samples means one second of near-zero shift before leaving the active
            // mode.
            if (identityHeld >= sampleRate) {
                val pre = minOf(hop, len)
                // Cross-fades wet into dry over the first pre samples; hop*i/pre maps i onto the
                // full fade, e.g. pre = 240 and i = 120 read xf[240].
                for (i in 0 until len) {
                    buf[off + i] = if (i < pre) {
                        wet[i] * (1f - xf[hop * i / pre]) + fin(buf[off + i]) * xf[hop * i / pre]
                    } else buf[off + i]
                }
                toBypass(); return
            }
            System.arraycopy(wet, 0, buf, off, len)
            return
        }

        // bypass 期：只维持 ring
        if (st == 0f) { record(buf, off, len); return }

        // 开启：预热帧 + 交叉淡入
        semitones = st
        // The warp tables must be ready before activate, because its priming frames already use
        // them.
        prepareWarp(st)
        activate()
        val proc = runActive(buf, off, len, identity = false)
        val pre = minOf(hop, len)
        for (i in 0 until len) {
            buf[off + i] = if (i < pre) {
                // Fades from dry input to processed output, the reverse of the fade at switch-off.
                fin(buf[off + i]) * (1f - xf[i * hop / pre]) + proc[i] * xf[hop * i / pre]
            } else proc[i]
        }
    }

    /** NaN/Inf 清零 */
    private fun fin(v: Float) = if (v.isNaN() || v.isInfinite()) 0f else v

    private fun record(buf: FloatArray, off: Int, len: Int) {
        // 写入环形缓冲，指针按位掩码回绕
        var p = (total and mask.toLong()).toInt()
        for (k in 0 until len) { ring[p] = fin(buf[off + k]); p++; p = p and mask }
        total += len
    }

    /** 切 bypass：清生效期状态 */
    private fun toBypass() {
        mode = Mode.BYPASS
        acc.fill(0.0); qHead = 0; qLen = 0
        extraDelay = 0
        identityHeld = 0L
        envPrevOk = false
    }

    /** 切到生效：清状态，并把 primeFrames 个历史帧预热进 acc（不输出） */
    private fun activate() {
        mode = Mode.ACTIVE
        acc.fill(0.0); qHead = 0; qLen = 0
        extraDelay = 0
        identityHeld = 0L
        envPrevOk = false
        // Primes frames ending at total - (primeFrames-1)*hop up to total with shiftAcc(null),
        // which keeps their overlap tails in acc but queues nothing.
        var k = primeFrames - 1
        val t0 = total
        while (k > -1) {
            computeFrame(t0 - k.toLong() * hop, identity = false)
            shiftAcc(null)
            k--
        }
        nextEnd = total + hop
    }

    private fun runActive(buf: FloatArray, off: Int, len: Int, identity: Boolean): FloatArray {
        var remaining = len; var pos = off
        while (remaining > 0) {
            // nextEnd - total lies in 1..hop, so each pass records up to the next frame boundary
            // at most.
            val t = minOf((nextEnd - total).toInt(), remaining)
            record(buf, pos, t)
            pos += t; remaining -= t
            if (total == nextEnd) {
                computeFrame(nextEnd, identity)
                shiftAcc(this)
                nextEnd += hop
            }
        }

        if (yBuf.size < len) yBuf = FloatArray(len)
        val out = yBuf
        // Right after activation with hop 480 and len 256, no frame has finished yet, so 256 zeros
        // are output and extraDelay grows by 256 to keep the stream continuous.
        if (qLen < len) {
            // 合成器暂时供不上（整帧只出 hop 样本），输出 0 + 累计延迟（保持连续）
            val lack = len - qLen
            underflows++
            extraDelay += lack
            for (i in 0 until lack) out[i] = 0f
            pop(out, lack, qLen)
        } else pop(out, 0, len)
        return yBuf
    }

    private fun pop(dst: FloatArray, at: Int, n: Int) {
        val cap = rq.size
        for (i in 0 until n) { dst[at + i] = rq[qHead]; qHead = (qHead + 1) % cap }; qLen -= n
    }

    /**
     * The first hop of acc gets no further contributions, so it is normalised and queued; acc then
     * shifts left by hop with a zero tail. Any non-null sink only turns queuing on.
     */
    private fun shiftAcc(sink: FormantEnvShifter?) {
        if (sink != null) {
            // 环形尾插；预热(sink=null)时不输出
            if (qLen + hop > rq.size) growQ(qLen + hop)
            var tq = (qHead + qLen) % rq.size
            for (i in 0 until hop) {
                rq[tq] = (acc[i] / den[i]).toFloat().let { if (it.isNaN()) 0f else it }; tq++
                if (tq == rq.size) tq = 0
            }
            qLen += hop
        }
        System.arraycopy(acc, hop, acc, 0, nFft - hop)
        acc.fill(0.0, nFft - hop, nFft)
    }

    /**
     * Doubles the capacity until need fits, then unwraps the live samples so they start at index
     * 0.
     */
    private fun growQ(need: Int) {
        var cap = rq.size; while (cap < need) cap = cap shl 1
        val n0 = FloatArray(cap)
        for (i in 0 until qLen) n0[i] = rq[(qHead + i) % rq.size]
        rq = n0; qHead = 0
    }

    private fun quiet(buf: FloatArray, off: Int, len: Int): Boolean {
        for (i in 0 until len) if (abs(buf[off + i]) > QUIET) return false
        // 还在滤波器组延迟窗口内的输入
        val n = minOf(latencySamples.toLong(), total).toInt()
        var p = ((total - n) and mask.toLong()).toInt()
        for (k in 0 until n) { if (abs(ring[p]) > QUIET) return false; p++; p = p and mask }
        // 已合成但尚未输出的样本
        for (i in 0 until qLen) if (abs(rq[(qHead + i) % rq.size]) > QUIET) return false
        return true
    }

    /** 目标半音变化时重算包络重采样的索引与插值系数 */
    private fun prepareWarp(st: Float) {
        // st = 12 gives ratio 2, st = -12 gives 0.5.
        val ratio = 2.0.pow(st / 12.0)
        // warpAlpha starts as NaN, which never equals a ratio, so the first call always builds the
        // tables.
        if (ratio == warpAlpha) return
        warpAlpha = ratio
        val logA = ln(ratio)
        for (k in 0 until nb) {
            val logAk = if (ratio < 1.0) {
                // ratio < 1：0.7·half·ratio 以上用余弦把对数位移渐收到 0，half·ratio 以上不移
                val top = half * ratio
                val knee = 0.7 * top
                val kd = k.toDouble()
                when {
                    kd >= top -> 0.0
                    kd > knee -> (cos((kd - knee) * PI / (top - knee)) * 0.5 + 0.5) * logA
                    else -> logA
                }
            } else logA
            // Target bin k reads source bin k/ratio, e.g. ratio 2 maps bin 100 to source 50 and
            // moves formants up. Capping i0 at half-1 keeps i0+1 in range; kx = half gives i0 =
            // half-1 and frac 1.
            val kx = (k / exp(logAk)).coerceIn(0.0, half.toDouble())
            val i0 = minOf(kx.toInt(), half - 1)
            wI0[k] = i0
            wFr[k] = kx - i0
        }
    }

    /** 倒谱域截断到 lifter 阶后变换回来（平滑包络） */
    private fun lowpass(src: DoubleArray, dst: DoubleArray) {
        dct.transform(src, cep)
        cep.fill(0.0, lifter + 1, nb)
        dct.transform(cep, dst)
        // 2/half undoes the gain of the forward and backward transform pair.
        val s = 2.0 / half
        for (i in 0 until nb) dst[i] *= s
    }

    private fun computeFrame(end: Long, identity: Boolean) {
        frames++
        // ── 分析 ──
        var p = ((end - nFft) and mask.toLong()).toInt()
        // Identity mode adds the frame with win², the same weight as the full analysis and
        // synthesis path, so dividing by den reproduces the input delayed. It also restarts the
        // envelope smoothing.
        if (identity) {
            // 恒等：不做变换，直接按 win² 叠加
            for (i in 0 until nFft) { acc[i] += ring[p] * win2[i]; p = (p + 1) and mask }
            envPrevOk = false
            return
        }
        for (i in 0 until nFft) {
            fr[i] = ring[p] * win[i]; p = (p + 1) and mask
        }
        rfft.forward(fr, sRe, sIm)

        for (i in 0 until nb) {
            val mag = sqrt(sRe[i] * sRe[i] + sIm[i] * sIm[i])
            // The 1e-8 offset keeps ln finite on empty bins.
            lm[i] = ln(mag + 1e-8)
        }
        lowpass(lm, env)
        // 倒谱迭代逼近谱包络上沿
        for (it in 0 until iters) {
            for (i in 0 until nb) tmp[i] = if (lm[i] > env[i]) lm[i] else env[i]
            lowpass(tmp, env)
        }
        // 时域平滑
        if (smooth > 0.0) {
            if (envPrevOk) {
                // One-pole smoothing across frames: with smooth 0.6 the result is 0.6·previous +
                // 0.4·current; the first frame after a reset is taken unsmoothed.
                for (i in 0 until nb) env[i] = smooth * envPrev[i] + (1.0 - smooth) * env[i]
            }
            System.arraycopy(env, 0, envPrev, 0, nb)
            envPrevOk = true
        }

        // ── 包络按 warp 重采样 ──
        for (i in 0 until nb) {
            val i0 = wI0[i]; val f = wFr[i]
            nenv[i] = env[i0] + f * (env[i0 + 1] - env[i0])
        }
        // 去掉宽频总增益偏移, 只保留形状比例（避免影响响度）
        var dU = 0.0
        // dU is the mean log change; taking it out leaves only the change of shape, which is then
        // clamped to ±GAIN_LIM in the log domain.
        for (i in 0 until nb) dU += nenv[i] - env[i]
        dU /= nb
        var newE = 0.0
        var oldE = 0.0
        for (i in 0 until nb) {
            val d = (nenv[i] - env[i] - dU).coerceIn(-GAIN_LIM, GAIN_LIM)
            val gi = exp(d)
            val mg = sRe[i] * sRe[i] + sIm[i] * sIm[i]
            oldE += mg
            newE += mg * gi * gi
            tmp[i] = gi
        }
        // 能量归一：若增益抬高了总能量就整体缩回到输入能量（只塑形不改响度）
        val gNorm = if (newE > oldE && newE > 0.0) sqrt(oldE / newE) else 1.0
        for (i in 0 until nb) { val gi = tmp[i] * gNorm; sRe[i] *= gi; sIm[i] *= gi }

        // ── 合成 ──
        sIm[0] = 0.0
        sIm[half] = 0.0
        rfft.inverse(sRe, sIm, fr)
        for (i in 0 until nFft) acc[i] += fr[i] * win[i]
    }

    companion object {
        const val BYPASS_EPS = 0.05f
        private const val GAIN_LIM = 2.763102111592855
        const val MAX_SEMIS = 12f
        private const val QUIET = 0.001f
    }
}
