/*
 * Bridge to the privileged injection service that puts the converted voice into the microphone
 * path. liveOn tells whether live injection runs; appLabel names the app that records.
 * The service is InjectHost: in system-permission mode (the module made this app a privileged
 * app) it runs in this process, otherwise Shizuku starts it as a user service in a shell process
 * (bindUserService). Calls are plain binder transactions with the codes below; the service reports
 * back through the callback binder that startLive hands over (EV_STATE: on, recording app).
 */
package com.syvofen.galvolia.inject

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import com.syvofen.galvolia.BuildConfig
import com.syvofen.galvolia.L
import com.syvofen.galvolia.ModelStore
import com.syvofen.galvolia.Prefs
import com.syvofen.galvolia.tr
import rikka.shizuku.Shizuku
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object MicInjector {
    /** 实时注入在运行。 */
    @Volatile var liveOn = false

    /** 读应用名用的上下文（应用级）。 */
    @Volatile var ctx: Context? = null

    /** 注入服务的事务号（InjectHost 同用）。 */
    const val DESCRIPTOR = "com.syvofen.galvolia.inject.IInject"
    const val T_MODELS = 1      // int n, n × (name, fd) → 错误文字或 null
    const val T_START = 2       // target, semis, source, monitor, 回调 binder
    const val T_STOP = 3
    const val T_OUT = 4         // → 距上次有声输出的毫秒数（没有为 -1）、输出峰值
    const val T_STAT = 5        // → cpu%, 温度℃, 常驻内存 MB, 断流次数
    const val T_STATUS = 6      // → 模块共享内存头里的状态文字（key=value）
    /** 回调：注入服务 → 本对象。int on, String 正在录音的应用包名。 */
    const val EV_STATE = 1

    /** 注入进程的资源占用。 */
    class SysStat(val cpu: Float, val temp: Float, val rssMb: Int, val underruns: Int)

    @Volatile private var service: IBinder? = null

    /** 系统权限模式：模块把本 App 装成了特权应用（拿到录音输出权限），注入服务就跑在本进程。 */
    val privMode: Boolean
        get() = ctx?.checkSelfPermission(Manifest.permission.CAPTURE_AUDIO_OUTPUT) == PackageManager.PERMISSION_GRANTED

    /** 能否启动注入服务：系统权限模式，或 Shizuku 在运行且已授权本应用。 */
    fun shizukuGranted(): Boolean = privMode ||
        runCatching { Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }.getOrDefault(false)

    /** 还不能开始时给用户看的话；Shizuku 在运行但没授权时顺带弹出授权框。 */
    fun notReadyMsg(): String {
        if (!runCatching { Shizuku.pingBinder() }.getOrDefault(false))
            return tr("Shizuku 没有运行：先安装并启动 Shizuku，或刷入 ROOT 模块")
        runCatching { Shizuku.requestPermission(1) }
        return tr("请在 Shizuku 的弹窗里允许本应用，再点开始")
    }

    /** 连上注入服务（阻塞，最多 10 秒）；不能在主线程调。 */
    private fun connect(ctx: Context): IBinder {
        service?.takeIf { it.isBinderAlive }?.let { return it }
        if (privMode) return InjectHost().also { service = it }
        val got = CountDownLatch(1)
        val args = Shizuku.UserServiceArgs(ComponentName(ctx.packageName, InjectHost::class.java.name))
            .daemon(false).processNameSuffix("inject").version(BuildConfig.VERSION_CODE)
        Shizuku.bindUserService(args, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, b: IBinder?) { service = b; got.countDown() }
            override fun onServiceDisconnected(name: ComponentName?) { service = null; liveOn = false }
        })
        got.await(10, TimeUnit.SECONDS)
        return service ?: throw IllegalStateException(tr("注入服务没有响应"))
    }

    /** 一次事务；[write] 填参数，[read] 读回复。 */
    private fun <T> call(b: IBinder, code: Int, write: Parcel.() -> Unit = {}, read: Parcel.() -> T): T {
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(DESCRIPTOR); data.write()
            b.transact(code, data, reply, 0)
            reply.readException()
            return reply.read()
        } finally { data.recycle(); reply.recycle() }
    }

    /** 把实时变声要用的模型文件交给注入服务；返回错误文字，成功为 null。 */
    fun sendLiveModels(ctx: Context, names: List<String>): String? = runCatching {
        val files = names.map { it to (ModelStore.locate(ctx, it) ?: return tr("找不到模型 {0}", it)) }
        val fds = files.map { ParcelFileDescriptor.open(it.second, ParcelFileDescriptor.MODE_READ_ONLY) }
        try {
            call(connect(ctx), T_MODELS, {
                writeInt(files.size)
                files.forEachIndexed { i, (name, _) -> writeString(name); writeFileDescriptor(fds[i].fileDescriptor) }
            }) { readString() }
        } finally { fds.forEach { it.close() } }
    }.getOrElse { it.message ?: it.javaClass.simpleName }

    /**
     * 开始注入：音色 [target]、移调 [semis]、录音源 [source]（MediaRecorder.AudioSource），耳返取自设置。
     * 注入服务每次变化都回报；[status] 收到给用户看的话，收到前 [liveOn] 已更新。
     */
    fun startLive(ctx: Context, target: String, semis: Float, source: Int, status: (String) -> Unit) {
        val cb = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (code != EV_STATE) return super.onTransact(code, data, reply, flags)
                liveOn = data.readInt() != 0
                val pkg = data.readString().orEmpty()
                status(when {
                    !liveOn -> tr("实时变声已停止")
                    pkg.isEmpty() -> tr("实时变声已开始，等应用录音")
                    else -> tr("{0} 正在录音，已换成 AI 声音", appLabel(pkg))
                })
                return true
            }
        }
        val monitor = Prefs.main(ctx).getBoolean("live_monitor", false)
        call(connect(ctx), T_START, {
            writeString(target); writeFloat(semis); writeInt(source); writeInt(if (monitor) 1 else 0); writeStrongBinder(cb)
        }) { }
        L.i("实时变声：$target 移调 $semis 音源 $source 耳返 $monitor")
    }

    /** 停止注入；服务不在时只清标记。 */
    fun stopLive(ctx: Context) {
        service?.let { b -> runCatching { call(b, T_STOP) { } }.onFailure { L.w("停止注入失败：${it.message}") } }
        liveOn = false
    }

    /** 输出侧：(距上次有声输出的毫秒数, 峰值)；没连上为 null。 */
    fun outState(): Pair<Int, Int>? = service?.let { b -> runCatching { call(b, T_OUT) { readInt() to readInt() } }.getOrNull() }

    /** 注入进程的 CPU、温度、内存与断流；没连上为 null。 */
    fun sysStat(): SysStat? =
        service?.let { b -> runCatching { call(b, T_STAT) { SysStat(readFloat(), readFloat(), readInt(), readInt()) } }.getOrNull() }

    /** 模块共享内存头里的状态文字；没连上为 null。 */
    internal fun moduleStatus(): String? = service?.let { b -> runCatching { call(b, T_STATUS) { readString() } }.getOrNull() }

    /** 包名对应的应用名；读不到时就是包名。 */
    fun appLabel(pkg: String): String {
        val pm = ctx?.packageManager ?: return pkg
        return runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg)
    }
}
