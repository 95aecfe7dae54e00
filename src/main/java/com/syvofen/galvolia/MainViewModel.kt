/*
 * Holds the general host's state and the actions that the screens, the services and the store call.
 * The state is one immutable UiState in a StateFlow; every action changes it through update, and
 * the settings it shows are kept in Prefs.main. current points at the live instance, so services
 * without a composition (the floating window, the store model) can reach it.
 */
package com.syvofen.galvolia

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvofen.galvolia.inject.MicInjector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 通用宿主的界面状态；各功能在这里加自己的字段。 */
data class UiState(
    val liveOn: Boolean = false,             // 实时变声在运行
    val showLatNum: Boolean = true,          // 状态行显示延迟数值（否则只显示「流畅 / 偏慢」）
    val aiTune: Int = 0,                     // AI 档位：0 自动，1 标准 0.3s，2 省电 0.5s，3 高级 0.25s
    val liveVoices: List<String> = emptyList(), // 本地音色（模型文件名）
    val baseMissing: Boolean = false,        // 缺基础模型（HuBERT / RMVPE）
    val floatAllowed: Boolean = false,       // 有悬浮窗权限
    val liveFloat: Boolean = false,          // 变声悬浮窗开着
    val qqPendingName: String? = null,       // QQ 待发录音的文件名
    val lat: LatSample? = null,              // 变声侧最近一次延迟测量
    // —— 实时变声与悬浮窗（LiveService、LiveFloatService）——
    val liveVoice: String = "",              // 实时变声用的音色（liveVoices 里的一项）
    val liveMonitor: Boolean = false,        // 耳返
    val liveAec: Boolean = false,            // 降噪（通话音源）
    val speakerMode: Boolean = false,        // 扬声器模式：没有注入通路，改为录一句、转换后外放
    // —— 录一句（扬声器模式）——
    val recording: Boolean = false,          // 正在录
    val recElapsedMs: Long = 0L,             // 已录时长
    val clipBusy: Boolean = false,           // 正在转换
    val clipStage: String = "",              // 转换阶段
    val clipProgress: Float = 0f,            // 转换进度 0..1
    val qqPlaying: Boolean = false,          // 正在循环播放待发录音
    val benching: Boolean = false,           // 运行时面板的实时测速在跑
    val bench: String? = null,               // 实时测速的结果（或失败原因）
)

class MainViewModel(app: Application) : AndroidViewModel(app) {
    companion object {
        /** 当前的实例；没有界面时为 null。 */
        @Volatile var current: MainViewModel? = null
            private set

        /** 基础模型：缺任一个，本地音色都用不了。 */
        val BASE_MODELS = listOf("hubert_dyn8.onnx", "rmvpe_q8.onnx")
    }

    private val ctx: Context get() = getApplication()
    private val prefs get() = Prefs.main(ctx)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** 前台、后台各留最近一次延迟测量，给延迟自检比较。 */
    @Volatile var fgLat: LatSample? = null
        private set
    @Volatile var bgLat: LatSample? = null
        private set

    init {
        current = this
        MicInjector.ctx = app
    }

    override fun onCleared() {
        if (current === this) current = null
    }

    /** 从设置读入 AI 相关状态；可重复调用。 */
    fun initAiSettings() {
        _state.update { it.copy(showLatNum = prefs.getBoolean("show_lat_num", true), aiTune = prefs.getInt("ai_tune", 0)) }
        refreshModels()
    }

    /** 本地音色与基础模型：模型目录里的 .onnx，基础模型和音高模型除外；流式音色只列标准档（b50 是它的另一档）。 */
    fun refreshModels() {
        val files = ModelStore.liveNames(ctx)
        val voices = files.filter { it !in BASE_MODELS && it != FcpeStore.FILE && !it.endsWith(PthInstall.suffixes[1]) }
        _state.update { it.copy(liveVoices = voices, baseMissing = !files.containsAll(BASE_MODELS)) }
    }

    /** 音色显示名：有别名（按音色 id）用别名，否则用去掉档位后缀和扩展名的文件名。 */
    fun voiceLabel(id: String): String {
        val vid = PthInstall.suffixes.fold(id) { n, s -> n.removeSuffix(s) }.removeSuffix(".onnx")
        return ctx.getSharedPreferences(Prefs.VOICE_ALIAS, Context.MODE_PRIVATE).getString(vid, null) ?: vid
    }

    /** 停止所有在跑的声音功能；各功能在这里加自己的停止。 */
    fun stopAll() {
        stopLive(); clipCancel(); stopQqLoop()
    }

    /** 回到前台：注入服务是否还在变声。 */
    fun refreshInjectState() = _state.update { it.copy(liveOn = MicInjector.liveOn, speakerMode = !MicInjector.shizukuGranted()) }

    /** 回到前台：悬浮窗权限可能在系统设置里改过。 */
    fun refreshFloatingState() = _state.update { it.copy(floatAllowed = Settings.canDrawOverlays(ctx)) }

    /** 回到前台：变声悬浮窗是否开着（悬浮窗服务写 lf_on）。 */
    fun refreshLiveFloat() = _state.update { it.copy(liveFloat = prefs.getBoolean("lf_on", false)) }

    /** 回到前台：QQ 待发录音已被取走（文件不在了）就清掉。 */
    fun refreshQqWatchState() {
        val name = _state.value.qqPendingName ?: return
        val dir = ctx.getExternalFilesDir("qq")
        if (dir == null || !File(dir, name).isFile) _state.update { it.copy(qqPendingName = null) }
    }

    fun setShowLatNum(on: Boolean) {
        prefs.edit().putBoolean("show_lat_num", on).apply()
        _state.update { it.copy(showLatNum = on) }
    }

    /** 变声调度方式，0 = 自动。 */
    fun aiSchedMode(): Int = prefs.getInt("ai_sched_mode", 0)
    fun setAiSchedMode(m: Int) = prefs.edit().putInt("ai_sched_mode", m).apply()

    /** 积压处理：0/1/2 = 最多积压 1/2/3 块。 */
    fun aiBacklog(): Int = prefs.getInt("ai_backlog", 1)
    fun setAiBacklog(b: Int) = prefs.edit().putInt("ai_backlog", b).apply()

    /** 先改界面上的档位，[commitAiTune] 才保存。 */
    fun setAiTune(tier: Int) = _state.update { it.copy(aiTune = tier) }
    fun commitAiTune() = prefs.edit().putInt("ai_tune", _state.value.aiTune).apply()

    /** 变声侧报来的一次延迟测量。 */
    fun noteLatency(s: LatSample) {
        if (s.foreground) fgLat = s else bgLat = s
        _state.update { it.copy(lat = s) }
    }

    /** 运行时面板的实时测速：选中的本地音色（没选就用第一个）和它存的调节在 CPU 上跑 [LiveRvc.liveBench]，结果写进 state.bench。 */
    fun runLiveBench() {
        if (_state.value.benching) return
        _state.update { it.copy(benching = true) }
        viewModelScope.launch {
            val text = withContext(Dispatchers.Default) {
                runCatching {
                    val s = _state.value
                    val name = s.liveVoice.takeIf { it in s.liveVoices } ?: s.liveVoices.firstOrNull() ?: error(tr("还没有本地音色"))
                    LiveRvc({ ModelStore.locate(ctx, it) }, engineVoice(name)).use { it.liveBench("cpu") }
                }.fold({ b ->
                    b.graphMs.entries.joinToString(" · ") { "${it.key.name} ${it.value ?: "—"} ms" } +
                        tr("\n块长 {0} ms · 实时率 {1} · 丢弃 {2} 样本", b.blockMs, "%.2f".format(b.rtf), b.lostSamples)
                }, { tr("测速失败：{0}", it.message) })
            }
            _state.update { it.copy(benching = false, bench = text) }
        }
    }

    /**
     * 请求忽略电池优化；系统页关掉后（最多等 60 秒）回调 [done]，以便重新检测。
     * 没有请求页的系统退到电池优化列表。
     */
    fun addBatteryWhitelist(done: () -> Unit) {
        val pm = ctx.getSystemService(PowerManager::class.java)
        val req = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))
        try {
            ctx.startActivity(req.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            L.w("电池优化请求页打不开，改开列表", e)
            runCatching { ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repeat(120) { if (pm.isIgnoringBatteryOptimizations(ctx.packageName)) return@withContext; delay(500) }
            }
            done()
        }
    }

    // ———— 实时变声（LiveService）与悬浮窗（LiveFloatService）————
    private val main = Handler(Looper.getMainLooper())
    private fun toast(msg: String) = main.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }

    init {
        _state.update {
            it.copy(liveVoice = prefs.getString(VoiceCfg.KEY_ACTIVE, null).orEmpty(),
                liveMonitor = prefs.getBoolean("live_monitor", false), liveAec = prefs.getBoolean("live_aec", false))
        }
    }

    /** 开 / 关实时变声；正在启动也算开着。 */
    fun toggleLive() = if (_state.value.liveOn || LiveService.running || LiveService.starting) stopLive() else startLive()

    /** 用选中的音色（没选就用第一个）和它存的移调，经 LiveService 交给注入服务；状态随注入服务的回报。 */
    private fun startLive() {
        val s = _state.value
        val voice = s.liveVoice.takeIf { it in s.liveVoices } ?: s.liveVoices.firstOrNull() ?: run { toast(tr("还没有本地音色")); return }
        _state.update { it.copy(liveVoice = voice) }
        LiveService.onStop = { stopLive() }
        val semis = LiveRvc.tuneFor(prefs, voice, VoiceCfg.FACTORY).semis
        val source = if (s.liveAec) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.MIC
        LiveService.start(ctx, voice, semis, source) { msg ->
            _state.update { it.copy(liveOn = MicInjector.liveOn) }
            toast(msg)
        }
    }

    private fun stopLive() {
        MicInjector.stopLive(ctx)
        LiveService.stop(ctx)
        _state.update { it.copy(liveOn = false) }
    }

    /** 设置变了：正在变声就带新设置重开。 */
    private fun restartLive() { if (_state.value.liveOn) { stopLive(); startLive() } }

    /** 耳返（注入服务把变声后的声音也放给耳机）；[apply] 时立刻用到正在跑的变声上。 */
    fun requestLiveMonitor(on: Boolean, apply: Boolean) {
        prefs.edit().putBoolean("live_monitor", on).apply()
        _state.update { it.copy(liveMonitor = on) }
        if (apply) restartLive()
    }

    /** 降噪：App 里、悬浮窗里点都一样；开着时录音走通话音源（系统回声消除与降噪）。 */
    fun toggleLiveAecAnywhere() {
        val on = !_state.value.liveAec
        prefs.edit().putBoolean("live_aec", on).apply()
        _state.update { it.copy(liveAec = on) }
        restartLive()
    }

    /** 兼容音色：单个 .onnx，不是分档转换好的流式图。 */
    fun isCompatVoice(id: String): Boolean = PthInstall.suffixes.none { id.endsWith(it) }

    fun setLiveVoice(id: String) {
        prefs.edit().putString(VoiceCfg.KEY_ACTIVE, id).apply()
        _state.update { it.copy(liveVoice = id) }
        restartLive()
    }

    /** 变声悬浮窗开关；没有悬浮窗权限时先打开系统授权页。 */
    fun setLiveFloat(on: Boolean) {
        if (on && !FloatingPlayService.canDraw(ctx)) {
            runCatching {
                ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            return
        }
        prefs.edit().putBoolean("lf_on", on).apply()
        LiveFloatService.toggle(ctx, on)
        _state.update { it.copy(liveFloat = on) }
    }

    fun hasMicPermission(): Boolean = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // ———— 录一句（扬声器模式）：按住录音，松手用当前音色离线转换，结果存为 QQ 待发录音，可循环外放 ————
    @Volatile private var rec: AudioRecord? = null
    @Volatile private var recCancelled = false
    private var clipPcm: ShortArray? = null    // 最近录的原声
    private var clipVoice = ""                 // 它转换用的音色
    @Volatile private var clipRvc: LiveRvc? = null
    private var player: AudioTrack? = null

    /** 开始录（48 kHz 单声道，最长 60 秒）。 */
    @SuppressLint("MissingPermission")
    fun clipStart() {
        if (rec != null || _state.value.clipBusy) return
        stopQqLoop()
        val min = AudioRecord.getMinBufferSize(CLIP_SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = AudioRecord(MediaRecorder.AudioSource.MIC, CLIP_SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 9600))
        r.startRecording(); rec = r; recCancelled = false
        _state.update { it.copy(recording = true, recElapsedMs = 0L) }
        Thread {
            val buf = ShortArray(CLIP_SR / 10); var pcm = ShortArray(0)
            while (rec === r) {
                val n = r.read(buf, 0, buf.size)
                if (n <= 0) { Thread.sleep(10); continue }
                if (pcm.size < CLIP_SR * 60) pcm += buf.copyOf(n)
                _state.update { it.copy(recElapsedMs = pcm.size * 1000L / CLIP_SR) }
            }
            r.stop(); r.release()
            _state.update { it.copy(recording = false) }
            if (!recCancelled && pcm.isNotEmpty()) { clipPcm = pcm; convertClip(pcm, _state.value.liveVoice) }
        }.start()
    }

    /** 松手：停止录音并转换；[play] 转完就循环播放。 */
    fun clipStop(play: Boolean) { playAfter = play; rec = null }
    @Volatile private var playAfter = false

    /** 取消：丢掉正在录的，或停下正在做的转换。 */
    fun clipCancel() { recCancelled = true; rec = null; clipRvc?.stop() }

    /** 换了音色：最近的录音用新音色重转。 */
    fun clipReconvertIfStale() {
        val pcm = clipPcm ?: return
        val voice = _state.value.liveVoice
        if (voice != clipVoice && rec == null && !_state.value.clipBusy) Thread { convertClip(pcm, voice) }.start()
    }

    /** 离线转换一句，写成 WAV 放到 qq 目录，成为待发录音。 */
    private fun convertClip(pcm: ShortArray, voice: String) {
        _state.update { it.copy(clipBusy = true, clipStage = tr("转换中"), clipProgress = 0f) }
        try {
            val bytes = offline(pcm, voice, { clipRvc = it }) { p -> _state.update { it.copy(clipProgress = p) } } ?: return
            val dir = ctx.getExternalFilesDir("qq") ?: throw IllegalStateException(tr("外部数据目录不可用"))
            _state.value.qqPendingName?.let { File(dir, it).delete() }
            val out = File(dir, "clip_${System.currentTimeMillis()}.wav")
            writeAtomic(out) { f -> f.writeBytes(wavHeader(bytes.size) + bytes) }
            clipVoice = voice
            _state.update { it.copy(qqPendingName = out.name) }
            if (playAfter) main.post { clipPlay() }
        } catch (t: Throwable) {
            L.w("录一句转换失败", t); toast(tr("转换失败：{0}", t.message))
        } finally {
            clipRvc = null; playAfter = false
            _state.update { it.copy(clipBusy = false, clipStage = "", clipProgress = 0f) }
        }
    }

    /** 本地音色 [name]（模型文件名）交给引擎：id 去掉档位后缀（兼容音色去掉 .onnx），调节参数按它存的。 */
    private fun engineVoice(name: String): LiveRvc.Voice {
        val file = ModelStore.locate(ctx, name) ?: throw IllegalStateException(tr("找不到模型 {0}", name))
        val id = name.removeSuffix(PthInstall.suffixes.firstOrNull { name.endsWith(it) } ?: ".onnx")
        return LiveRvc.Voice(id, file.parentFile!!, LiveRvc.tuneFor(prefs, name, VoiceCfg.FACTORY))
    }

    /** 用音色 [voice]（模型文件名）的大图离线转换 [pcm]；[engine] 先拿到引擎（好取消），取消时返回 null。 */
    private fun offline(pcm: ShortArray, voice: String, engine: (LiveRvc) -> Unit, progress: (Float) -> Unit): ByteArray? =
        LiveRvc({ ModelStore.locate(ctx, it) }, engineVoice(voice), LiveRvc.VocPath.B50).use { r ->
            engine(r)
            r.convert(pcm, progress)
        }

    // ———— 文件变声：分享来的音频用选中的音色离线转换，存成 WAV 放到 output 目录 ————
    @Volatile private var fileRvc: LiveRvc? = null
    @Volatile private var fileCancelled = false

    /**
     * 转换分享来的音频 [uri]（content:// 或 file://）：解码成 48 kHz 单声道，用音色 [voice]（模型文件名）离线转换，
     * 进度与取消走 [FileVcService]，结果存为外部数据目录 output 下的「原名_音色.wav」。返回做这件事的线程。
     */
    fun convertFile(uri: Uri, voice: String): Thread = Thread {
        val name = (uri.lastPathSegment ?: "audio").substringAfterLast('/').substringAfterLast(':').substringBeforeLast('.')
        fileCancelled = false
        FileVcService.start(ctx, name) { fileCancelled = true; fileRvc?.stop() }
        try {
            FileVcService.update(ctx, tr("解码中"), -1f)
            val pcm = AudioDecode.pcm48(ctx, uri)
            if (fileCancelled) return@Thread
            val bytes = offline(pcm, voice, { fileRvc = it }) { FileVcService.update(ctx, tr("转换中"), it) }
                ?.takeUnless { fileCancelled } ?: return@Thread
            val dir = ctx.getExternalFilesDir("output") ?: throw IllegalStateException(tr("外部数据目录不可用"))
            val out = File(dir, "${name}_${voiceLabel(voice)}.wav")
            writeAtomic(out) { f -> f.writeBytes(wavHeader(bytes.size) + bytes) }
            toast(tr("已保存：{0}", out.path))
        } catch (t: Throwable) {
            L.w("文件变声失败", t); toast(tr("转换失败：{0}", t.message))
        } finally {
            fileRvc = null
            FileVcService.stop(ctx)
        }
    }.apply { start() }

    /** 循环外放待发录音。 */
    fun clipPlay() {
        val name = _state.value.qqPendingName ?: return
        val dir = ctx.getExternalFilesDir("qq") ?: return
        val data = runCatching { File(dir, name).readBytes() }.getOrNull()?.takeIf { it.size > 44 } ?: return
        stopQqLoop()
        val t = AudioTrack.Builder()
            .setAudioFormat(AudioFormat.Builder().setSampleRate(CLIP_SR).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(data.size - 44).build()
        t.write(data, 44, data.size - 44)
        t.setLoopPoints(0, (data.size - 44) / 2, -1)
        t.play(); player = t
        _state.update { it.copy(qqPlaying = true) }
    }

    fun stopQqLoop() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        _state.update { it.copy(qqPlaying = false) }
    }

    /** 48 kHz 单声道 16 位 PCM 的 WAV 头。 */
    private fun wavHeader(n: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + n); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(CLIP_SR); putInt(CLIP_SR * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(n)
    }.array()
}

private const val CLIP_SR = LiveRvc.SR
