/*
 * Holds the general host's state and the actions that the screens, the services and the store call.
 * The state is one immutable UiState in a StateFlow; every action changes it through update, and
 * the settings it shows are kept in Prefs.main. current points at the live instance, so services
 * without a composition (the floating window, the store model) can reach it.
 */
package com.syvofen.galvolia

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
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

    /** 本地音色与基础模型：模型目录里的 .onnx，基础模型和音高模型除外。 */
    fun refreshModels() {
        val files = modelDir().listFiles().orEmpty().filter { it.isFile && it.length() > 0 }.map { it.name }
        val voices = files.filter { it.endsWith(".onnx") && it !in BASE_MODELS && it != "fcpe_q8.onnx" }.sorted()
        _state.update { it.copy(liveVoices = voices, baseMissing = !files.containsAll(BASE_MODELS)) }
    }

    private fun modelDir() = File(ctx.filesDir, "models")

    /** 音色显示名：有别名用别名，否则用去掉扩展名的文件名。 */
    fun voiceLabel(id: String): String =
        ctx.getSharedPreferences(Prefs.VOICE_ALIAS, Context.MODE_PRIVATE).getString(id, null) ?: id.removeSuffix(".onnx")

    /** 停止所有在跑的声音功能；各功能在这里加自己的停止。 */
    fun stopAll() {
        _state.update { it.copy(liveOn = false) }
    }

    /** 回到前台：注入服务是否还在变声。 */
    fun refreshInjectState() = _state.update { it.copy(liveOn = MicInjector.liveOn) }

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

    /** 运行时面板的实时测速：第一个本地音色的标准档在 CPU 上跑 [LiveRvc.liveBench]，结果写进 state.bench。 */
    fun runLiveBench() {
        if (_state.value.benching) return
        _state.update { it.copy(benching = true) }
        viewModelScope.launch {
            val text = withContext(Dispatchers.Default) {
                runCatching {
                    val suffix = PthInstall.suffixes[0]
                    val name = _state.value.liveVoices.firstOrNull { it.endsWith(suffix) } ?: error("还没有本地音色")
                    val voice = LiveRvc.Voice(name.removeSuffix(suffix), ModelStore.locate(ctx, name)!!.parentFile!!)
                    LiveRvc({ ModelStore.locate(ctx, it) }, voice).use { it.liveBench("cpu") }
                }.fold({ b ->
                    b.graphMs.entries.joinToString(" · ") { "${it.key.name} ${it.value ?: "—"} ms" } +
                        "\n块长 ${b.blockMs} ms · 实时率 ${"%.2f".format(b.rtf)} · 丢弃 ${b.lostSamples} 样本"
                }, { "测速失败：${it.message}" })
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
}
