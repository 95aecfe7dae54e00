/*
 * The RVC engine on ONNX Runtime. Two workers form a pipeline over 48 kHz mono blocks of BLOCK_S
 * samples. The feature worker (CpuPin.featureWorker) gathers a block from Io, prepends CTX frames
 * of the previous input, resamples to 16 kHz (LinearInterp), runs HuBERT (hubert_dyn8.onnx:
 * source → feats) and the pitch model (rmvpe_q8.onnx or fcpe_q8.onnx: waveform → f0), shifts f0
 * by the voice's semitones, blends the features towards the voice's ATRIIDX1 index and protects
 * unvoiced frames (Protect), then hands the block to blockOrder. The synth worker
 * (CpuPin.synthWorker) takes blocks in order, runs the voice graph (phone, phone_lengths, pitch,
 * pitchf → audio), keeps the block's part of the output, resamples it to BLOCK_S, applies loudness
 * following and, with formantAlgo 1, the envelope formant shift, and pushes it. Silent blocks skip
 * the models. convert runs a whole clip through LiveRvcOfflineIo; liveBench times each VocPath's graph
 * and replays speech in real time through ReplaySpeechIo.
 */
package com.syvofen.galvolia

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.SharedPreferences
import galvolia.core.FormantEnvShifter
import galvolia.core.LinearInterp
import galvolia.core.Protect
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Caps a planned RVC silence wait at the real-time duration of the given output samples,
 * less a 10 ms margin. Without output samples or a positive plan, the plan is returned as is.
 */
fun rvcSilenceWaitMs(plannedMs: Long, outputSamples: Int?, sampleRate: Int): Long =
    if (plannedMs <= 0L || outputSamples == null) plannedMs
    else minOf(plannedMs, (outputSamples * 1000L / sampleRate - 10L).coerceAtLeast(0L))

/**
 * RVC 变声引擎：48 kHz 单声道，按块（[BLOCK_S]）流水线转换。
 * [base] 按文件名找基础模型（hubert_dyn8.onnx、rmvpe_q8.onnx、fcpe_q8.onnx），[voice] 是要变成的音色，
 * [path] 选音色的哪一档图，工作线程和 ONNX 线程池都经 [cpu] 绑核。
 */
class LiveRvc(
    private val base: (String) -> File?,
    voice: Voice,
    val path: VocPath = VocPath.STREAM,
    private val cpu: CpuPin = CpuPin(),
    private val threads: Int = 2,
) : AutoCloseable {

    /** 引擎的输入输出：[pull] 取至多 max 个样本（暂时没有就给空数组），[push] 交出转换好的一块。 */
    interface Io {
        fun pull(max: Int): ShortArray
        fun push(pcm: ShortArray)
    }

    /** 实时输入：还排着的输入、被覆盖丢掉的输入，以及静音时输出还能撑多少样本（见 [rvcSilenceWaitMs]）。 */
    interface BufferedIo : Io {
        fun queuedInputSamples(): Int
        fun overwrittenInputSamples(): Long
        fun silencePaceCredit(blockSamples: Int): Int
    }

    /** 出波形用音色的哪一档图；[frames] 是每块的帧数（10 ms 一帧）。 */
    enum class VocPath(val suffix: String, val frames: Int) {
        STREAM(PthInstall.suffixes[0], 30),   // 标准 0.3 s
        B50(PthInstall.suffixes[1], 50),      // 省电 0.5 s 的大图
    }

    /** 音色：两档图在 [dir] 下（[id] + 档位后缀），可选 FaissImport 写的 ATRIIDX1 索引 [index]，调节参数 [tune]。 */
    class Voice(val id: String, val dir: File, val tune: VoiceTune = VoiceCfg.FACTORY, val index: File? = null) {
        fun graph(p: VocPath) = File(dir, id + p.suffix)
    }

    /** 特征级交给合成级的一块；frames 为 0 是静音块。 */
    internal class Block(
        val frames: Int, val ph: FloatArray, val pi: LongArray, val pf: FloatArray, val rmsIn: Float, val featNs: Long,
    )

    /** 特征级交给合成级的块按拉取顺序排队；[pending] 是已交出、合成级还没取走的块数。 */
    class BlockOrder {
        private val q = LinkedBlockingQueue<Block>()
        val pending: Int get() = q.size
        internal fun put(b: Block) = q.put(b)
        internal fun take(): Block? = q.poll(20, TimeUnit.MILLISECONDS)
        internal fun clear() = q.clear()
    }

    /** 测速：各档图跑一块的毫秒数（跑不了为 null）、块长，实时回放的实时率（每块耗时 ÷ 块长）和被覆盖的输入样本数。 */
    class Bench(val graphMs: Map<VocPath, Long?>, val blockMs: Int, val rtf: Float, val lostSamples: Long)

    val BLOCK_S = path.frames * FRAME
    val blockOrder = BlockOrder()
    @Volatile var running = false
        private set
    /** 工作线程出的错（停下后还在）。 */
    @Volatile var error: Throwable? = null
        private set

    private val env = OrtEnvironment.getEnvironment()
    private val featLock = Any()
    private val synLock = Any()
    private val hubert = open(need("hubert_dyn8.onnx"), true) { opts(true) }
    private var pitch: OrtSession? = null
    private var pitchName = ""
    private var index: AtriIndex? = null
    private var graph: OrtSession? = null
    @Volatile var voice: Voice = voice
        private set
    private var shifter = FormantEnvShifter(SR)
    private var tail = FloatArray(CTX_S)
    @Volatile private var workers = emptyList<Thread>()
    @Volatile private var busyNs = 0L
    @Volatile private var converted = 0
    @Volatile private var lostInput = 0L

    init {
        try { hotSwap(voice) } catch (t: Throwable) { close(); throw t }
    }

    /** 实时换图的会话选项：合成线程数、绑核，线程空转等活以压低延迟。 */
    fun hotSwapOpts(): OrtSession.SessionOptions = opts(false).apply {
        addConfigEntry("session.intra_op.allow_spinning", "1")
    }

    /** 大图（b50：省电档、离线转换）的会话选项：同上，但线程不空转，省电。 */
    fun prepareLargerGraphOpts(): OrtSession.SessionOptions = opts(false).apply {
        addConfigEntry("session.intra_op.allow_spinning", "0")
    }

    private fun opts(feature: Boolean) = OrtSession.SessionOptions().apply {
        setIntraOpNumThreads(threads)
        setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        cpu.ortWorkers(feature, threads)?.let { addConfigEntry("session.intra_op_thread_affinities", it) }
    }

    /** 会话建在 CpuPin 的特征 / 合成线程池里，ONNX 的工作线程随之绑核。 */
    private fun open(file: File, feature: Boolean, opts: () -> OrtSession.SessionOptions): OrtSession {
        val create = { opts().use { env.createSession(file.path, it) } }
        return if (feature) cpu.featurePool(threads, create) else cpu.synthPool(threads, create)
    }

    private fun need(name: String) =
        base(name)?.takeIf { it.isFile } ?: throw IllegalStateException(tr("还缺基础模型（HuBERT / RMVPE）"))

    /** 换成音色 [v]（运行中也行，从下一块起）：载入它这一档的图、检索索引，以及它的调节参数选的音高模型。 */
    fun hotSwap(v: Voice) {
        val g = if (path == VocPath.B50) prepareLargerGraph(v) else open(v.graph(path), false, LiveRvcHotSwapOptions(this))
        val idx = runCatching { v.index?.takeIf { it.isFile }?.let(AtriIndex::read) }
            .onFailure { L.w("检索索引读不了，不用索引：${it.message}") }.getOrNull()
        // FCPE is optional (downloaded separately), so a voice set to fcpe falls back to RMVPE without it.
        val name = if (v.tune.f0 == "fcpe" && base(FcpeStore.FILE)?.isFile == true) FcpeStore.FILE else "rmvpe_q8.onnx"
        val p = if (name != pitchName) open(need(name), true) { opts(true) } else null
        synchronized(synLock) { graph?.close(); graph = g; voice = v }
        synchronized(featLock) {
            index = idx
            if (p != null) { pitch?.close(); pitch = p; pitchName = name }
        }
    }

    /** 载入音色 [v] 的大图（b50）。 */
    fun prepareLargerGraph(v: Voice): OrtSession =
        open(v.graph(VocPath.B50), false, LiveRvcLargerGraphOptions(this))

    /**
     * 当前音色 [v] 档的图在 [liveBackend]（"cpu" 或 "xnnpack"）上跑一遍给定输入的毫秒数（先热身一遍）：
     * ph 是 [T×dim] 特征，pi 粗音高，pf 音高（Hz）。图缺失或后端用不了为 null。
     */
    fun benchGraph(liveBackend: String, ph: FloatArray, pi: LongArray, pf: FloatArray, v: VocPath): Long? = runCatching {
        val file = voice.graph(v).takeIf { it.isFile } ?: return null
        val opts: () -> OrtSession.SessionOptions =
            if (v == VocPath.B50) LiveRvcBenchLargerGraphOptions(this) else LiveRvcBenchHotSwapOptions(this)
        open(file, false) { opts().apply { if (liveBackend.equals("xnnpack", true)) addXnnpack(emptyMap()) } }.use { s ->
            infer(s, ph, pi, pf)
            val t0 = System.nanoTime()
            infer(s, ph, pi, pf)
            (System.nanoTime() - t0) / 1_000_000
        }
    }.onFailure { L.w("测速失败 ${v.name}/$liveBackend：${it.message}") }.getOrNull()

    /**
     * 运行时面板的实时测速：先用 [speech] 的第一块的特征给各档图在 [backend] 上计时，
     * 再把 [speech]（48 kHz）经 [RvcReplayClock] 按真实时间回放一遍实时链路。
     */
    fun liveBench(backend: String, speech: ShortArray = benchSpeech()): Bench {
        check(!running) { "running" }
        val b = analyse(speech.copyOf(BLOCK_S))
        val graphMs = VocPath.entries.associateWith(LiveRvcGraphBench(this, backend, b.ph, b.pi, b.pf))
        val clock = RvcReplayClock(speech)
        replay(clock)
        val deadline = System.nanoTime() + speech.size * 3_000_000_000L / SR + 5_000_000_000L
        while (running && clock.outputSamples < speech.size && System.nanoTime() < deadline) Thread.sleep(10)
        stop()
        error?.let { throw it }
        val blockMs = path.frames * 10
        val rtf = if (converted > 0) busyNs / converted / 1e6f / blockMs else 0f
        L.i("RVC 测速：图 $graphMs 块长 $blockMs ms 实时率 $rtf 丢弃输入 $lostInput")
        return Bench(graphMs, blockMs, rtf, lostInput)
    }

    /** 实时链路跑录好的语音：[clock] 按真实时间供输入、收输出。 */
    fun replay(clock: RvcReplayClock) = start(ReplaySpeechIo(clock, null))

    /**
     * 离线转换（分享的文件、录的一句）：[pcm48] 48 kHz 单声道整段过引擎，返回与输入等长的 16 位小端 PCM 字节。
     * [progress] 收到 0..1 的输入进度；别的线程调 [stop] 即取消，这时返回 null。
     */
    fun convert(pcm48: ShortArray, progress: (Float) -> Unit): ByteArray? {
        // The formant shifter delays its output; that many extra samples are fed and cut off again.
        val lat = if (voice.tune.formantAlgo == 1 && abs(voice.tune.formant) >= FormantEnvShifter.BYPASS_EPS)
            shifter.latencySamples else 0
        val total = (pcm48.size + lat + BLOCK_S - 1) / BLOCK_S * BLOCK_S
        val out = ByteArrayOutputStream(total * 2)
        val consumed = CountDownLatch(1)
        start(LiveRvcOfflineIo(Ref.IntRef(), total, consumed, this, pcm48, progress, out))
        while (running && !consumed.await(20, TimeUnit.MILLISECONDS)) Unit
        fun size() = synchronized(out) { out.size() }
        while (running && size() < total * 2) Thread.sleep(5)
        val done = size() >= total * 2
        stop()
        error?.let { throw it }
        return if (done) out.toByteArray().copyOfRange(lat * 2, (lat + pcm48.size) * 2) else null
    }

    /** 开始转换：两个工作线程从 [io] 取输入、交出输出，直到 [stop]。 */
    @Synchronized
    fun start(io: Io) {
        check(!running) { "running" }
        error = null; busyNs = 0L; converted = 0; lostInput = 0L
        blockOrder.clear(); tail = FloatArray(CTX_S); shifter = FormantEnvShifter(SR)
        running = true
        workers = listOf(
            Thread({ guard { cpu.featureWorker { featLoop(io) } } }, "rvc-feat"),
            Thread({ guard { cpu.synthWorker { synthLoop(io) } } }, "rvc-syn"),
        ).onEach { it.start() }
    }

    /** 停下，等工作线程退出。 */
    fun stop() {
        running = false
        workers.forEach { if (it !== Thread.currentThread()) it.join(2000) }
        blockOrder.clear()
    }

    override fun close() {
        stop()
        synchronized(synLock) { graph?.close(); graph = null }
        synchronized(featLock) { pitch?.close(); pitch = null; pitchName = ""; hubert.close() }
    }

    private fun guard(work: () -> Unit) = try { work() } catch (t: Throwable) {
        if (running) { error = t; L.e("RVC 工作线程出错", t) }
        running = false
    }

    private fun featLoop(io: Io) {
        var acc = ShortArray(0)
        while (running) {
            val got = io.pull(BLOCK_S - acc.size)
            if (got.isEmpty()) { Thread.sleep(2); continue }
            acc += got
            while (acc.size >= BLOCK_S && running) {
                val b = analyse(acc.copyOf(BLOCK_S))
                acc = acc.copyOfRange(BLOCK_S, acc.size)
                blockOrder.put(b)
                if (b.frames == 0) silenceWait(io)
            }
        }
        (io as? BufferedIo)?.let { lostInput = it.overwrittenInputSamples() }
    }

    /** 静音块之后等下一块输入到齐，但不超过输出还能撑的时长；离线（不带缓冲的 Io）不等。 */
    private fun silenceWait(io: Io) {
        val b = io as? BufferedIo ?: return
        val missing = BLOCK_S - b.queuedInputSamples()
        if (missing <= 0) return
        val ms = rvcSilenceWaitMs(missing * 1000L / SR, b.silencePaceCredit(BLOCK_S), SR)
        if (ms > 0) Thread.sleep(ms)
    }

    private fun synthLoop(io: Io) {
        while (running) {
            val b = blockOrder.take() ?: continue
            val t0 = System.nanoTime()
            val y = if (b.frames == 0) FloatArray(BLOCK_S) else {
                val a = synchronized(synLock) { infer(graph ?: return, b.ph, b.pi, b.pf) }
                val hop = a.size / b.frames
                LinearInterp.toLength(a.copyOfRange(minOf(CTX * hop, a.size), a.size), BLOCK_S)
            }
            post(y, b.rmsIn, voice.tune, shifter)
            if (b.frames > 0) { busyNs += b.featNs + System.nanoTime() - t0; converted++ }
            io.push(ShortArray(y.size) { (y[it] * 32767f).coerceIn(-32768f, 32767f).roundToInt().toShort() })
        }
    }

    /** 特征级的一块：CTX 帧上文 + 本块 → 特征、音高；峰值低于 [SILENCE] 的块记为静音。 */
    internal fun analyse(blk: ShortArray): Block {
        val t0 = System.nanoTime()
        val tune = voice.tune
        val g = 10f.pow(tune.gain / 20f)
        val x = tail.copyOf(CTX_S + blk.size)
        var peak = 0f; var e = 0.0
        for (i in blk.indices) { val v = blk[i] / 32768f * g; x[CTX_S + i] = v; peak = maxOf(peak, abs(v)); e += v * v }
        tail = x.copyOfRange(x.size - CTX_S, x.size)
        if (peak < SILENCE) return Block(0, FloatArray(0), LongArray(0), FloatArray(0), 0f, 0L)
        val t = x.size / FRAME
        val x16 = LinearInterp.toLength(x, t * 160)
        val ph: FloatArray; val raw: FloatArray; val f0: FloatArray; val d: Int
        synchronized(featLock) {
            val (f50, dim) = run1(hubert, "source", x16)
            val p = run1(pitch ?: error("closed"), "waveform", x16).first
            f0 = if (p.size == t) p else LinearInterp.toLength(p, t)
            shiftF0(f0, tune.semis)
            d = dim
            val n = f50.size / d
            raw = upsample(f50, d, n, t)
            // Retrieval works on the 50 fps HuBERT frames, before they are doubled to 100 fps.
            val idx = index?.takeIf { it.d == d && tune.index > 0f }
            ph = if (idx == null) raw.copyOf() else upsample(f50.copyOf().also { idx.blend(it, tune.index) }, d, n, t)
        }
        // protect 0.5 and above is off.
        if (tune.protect < 0.5f) Protect.applyFlat(ph, raw, d, t, f0, tune.protect)
        return Block(t, ph, coarse(f0), f0, sqrt(e / blk.size).toFloat(), System.nanoTime() - t0)
    }

    /** n 帧 [n×d] 按最近帧拉到 t 帧。 */
    private fun upsample(f: FloatArray, d: Int, n: Int, t: Int) =
        FloatArray(t * d) { k -> f[minOf(k / d * n / t, n - 1) * d + k % d] }

    /** 单输入模型跑 [1, x.size]，返回输出数据和它最后一维的长度。 */
    private fun run1(s: OrtSession, name: String, x: FloatArray): Pair<FloatArray, Int> =
        tensor(x, 1, x.size.toLong()).use { t ->
            s.run(mapOf(name to t)).use { r -> (r[0] as OnnxTensor).let { floats(it) to it.info.shape.last().toInt() } }
        }

    /** 音色图：phone [1,T,dim]、phone_lengths [1]、pitch [1,T]、pitchf [1,T] → audio。 */
    private fun infer(s: OrtSession, ph: FloatArray, pi: LongArray, pf: FloatArray): FloatArray {
        val t = pf.size.toLong()
        val ins = mapOf(
            "phone" to tensor(ph, 1, t, ph.size / t),
            "phone_lengths" to OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(t)), longArrayOf(1)),
            "pitch" to OnnxTensor.createTensor(env, LongBuffer.wrap(pi), longArrayOf(1, t)),
            "pitchf" to tensor(pf, 1, t),
        )
        try { return s.run(ins).use { floats(it[0] as OnnxTensor) } } finally { ins.values.forEach { it.close() } }
    }

    private fun tensor(a: FloatArray, vararg shape: Long) = OnnxTensor.createTensor(env, FloatBuffer.wrap(a), shape)
    private fun floats(o: OnnxTensor) = o.floatBuffer.let { b -> FloatArray(b.remaining()).also { b.get(it) } }

    companion object {
        const val SR = 48000
        /** 一帧 10 ms 的 48 kHz 样本数。 */
        const val FRAME = SR / 100
        /** 每块前面带的上文帧数。 */
        const val CTX = 10
        const val CTX_S = CTX * FRAME
        /** 峰值低于它的块当静音。 */
        const val SILENCE = 1e-3f
        private const val F0_MIN = 50.0
        private const val F0_MAX = 1100.0

        /** 按半音移调：有声帧（f0 > 0）乘 2^(semis/12)，就地。 */
        internal fun shiftF0(f0: FloatArray, semis: Float) {
            val k = 2f.pow(semis / 12f)
            for (i in f0.indices) if (f0[i] > 0f) f0[i] *= k
        }

        /** 粗音高 1..255（梅尔刻度，50–1100 Hz），无声帧为 1。 */
        internal fun coarse(f0: FloatArray): LongArray {
            fun mel(f: Double) = 1127.0 * ln(1.0 + f / 700.0)
            val lo = mel(F0_MIN); val hi = mel(F0_MAX)
            return LongArray(f0.size) { i ->
                val m = mel(f0[i].toDouble())
                (if (m > 0) (m - lo) * 254.0 / (hi - lo) + 1.0 else 1.0).coerceIn(1.0, 255.0).roundToInt().toLong()
            }
        }

        /** 合成后处理：响度跟随（按 rms 份量跟随输入响度），共振峰只在 formantAlgo 为 1 时走包络法 [FormantEnvShifter]。 */
        internal fun post(y: FloatArray, rmsIn: Float, tune: VoiceTune, shifter: FormantEnvShifter) {
            if (tune.rms > 0f && rmsIn > 0f) {
                val ro = sqrt(y.sumOf { it * it.toDouble() } / y.size).toFloat()
                if (ro > 0f) { val k = (rmsIn / ro).pow(tune.rms); for (i in y.indices) y[i] *= k }
            }
            if (tune.formantAlgo == 1) { shifter.setSemitones(tune.formant); shifter.process(y) }
        }

        /** 音色 [voice] 该用的调节参数：按音色调节总开关打开且存过它的就用存的，否则用当前的 [cur]。 */
        fun tuneFor(prefs: SharedPreferences, voice: String, cur: VoiceTune): VoiceTune =
            if (!prefs.getBoolean(VoiceCfg.KEY_ENABLED, VoiceCfg.ENABLED_DEFAULT)) cur
            else VoiceCfg.decode(prefs.getString(VoiceCfg.key(voice), null), cur) ?: cur

        /** 测速默认的“语音”：150 Hz 的音，0.5 s 响、0.5 s 停，共 2 s。 */
        fun benchSpeech(): ShortArray = ShortArray(2 * SR) { i ->
            if ((i / (SR / 2)) % 2 == 1) 0 else (9830 * sin(2 * PI * 150 * i / SR)).toInt().toShort()
        }
    }
}

/**
 * FaissImport 写的 ATRIIDX1 检索索引：K 组，每组一个中心和一段向量（小端：头 "ATRIIDX1"、K、d、n、K+1 个组偏移，
 * 中心 [K×d]、向量号 [n]、向量 [n×d]）。[blend] 在最近的 [NPROBE] 组里找每帧最近的 [TOP] 条向量，
 * 按 1/距离² 加权平均，再按 rate 混进特征。
 */
internal class AtriIndex(val d: Int, private val off: IntArray, private val cent: FloatArray, private val vec: FloatArray) {
    private val k = off.size - 1

    /** [f] 是 [帧×d]，就地混合：f = 近邻 · rate + f · (1 − rate)。 */
    fun blend(f: FloatArray, rate: Float) {
        val r = rate.coerceIn(0f, 1f)
        if (r == 0f || off[k] == 0) return
        val bestI = IntArray(TOP); val bestD = FloatArray(TOP)
        for (fr in 0 until f.size / d) {
            val q = fr * d
            bestD.fill(Float.MAX_VALUE); bestI.fill(-1)
            val groups = (0 until k).sortedBy { dist(f, q, cent, it * d) }.take(NPROBE)
            for (g in groups) for (v in off[g] until off[g + 1]) {
                val dv = dist(f, q, vec, v * d)
                if (dv >= bestD[TOP - 1]) continue
                var j = TOP - 1
                while (j > 0 && bestD[j - 1] > dv) { bestD[j] = bestD[j - 1]; bestI[j] = bestI[j - 1]; j-- }
                bestD[j] = dv; bestI[j] = v
            }
            // faiss reports squared L2 distances; the weights are their inverse squares.
            var ws = 0.0
            val mix = DoubleArray(d)
            for (j in 0 until TOP) {
                val v = bestI[j]; if (v < 0) break
                val w = 1.0 / (bestD[j].toDouble() * bestD[j] + 1e-12)
                ws += w
                for (c in 0 until d) mix[c] += w * vec[v * d + c]
            }
            for (c in 0 until d) f[q + c] = (mix[c] / ws * r + f[q + c] * (1 - r)).toFloat()
        }
    }

    private fun dist(a: FloatArray, ao: Int, b: FloatArray, bo: Int): Float {
        var s = 0f
        for (c in 0 until d) { val x = a[ao + c] - b[bo + c]; s += x * x }
        return s
    }

    companion object {
        const val TOP = 8
        const val NPROBE = 2

        fun read(file: File): AtriIndex = RandomAccessFile(file, "r").use { raf ->
            val b = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length()).order(ByteOrder.LITTLE_ENDIAN)
            val magic = ByteArray(8).also { b.get(it) }
            require(String(magic, Charsets.US_ASCII) == "ATRIIDX1") { "不是 ATRIIDX1 索引" }
            val k = b.int; val d = b.int; val n = b.int
            val off = IntArray(k + 1) { b.int }
            val cent = FloatArray(k * d).also { b.asFloatBuffer().get(it) }
            b.position(b.position() + k * d * 4 + n * 4)        // the vector ids are not needed
            AtriIndex(d, off, cent, FloatArray(n * d).also { b.asFloatBuffer().get(it) })
        }
    }
}
