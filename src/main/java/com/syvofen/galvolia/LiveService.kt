/*
 * Runs live voice changing as a foreground service. start() stashes the target, semitone value,
 * status callback and source in the companion, then calls startForegroundService. onStartCommand
 * always posts the notification first, then does one of three things: stops the service, handles a
 * notification button, or hands the stashed parameters to startWork on a background thread. The
 * flags starting, running and pendingStop are shared between companion callers and the service
 * instance. Notification refreshes are debounced on a main-looper Handler.
 */
package com.syvofen.galvolia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syvofen.galvolia.inject.MicInjector
import com.syvofen.galvolia.store.VoiceAccess

/**
 * 实时变声前台服务：通知栏保持一条常驻通知（标题、悬浮窗开关和"停止"按钮）。
 * 系统权限模式下以麦克风类型挂前台，避免切到其它 App 后录音被静音。
 * "停止"按钮优先调用 [onStop]，没有时直接停止注入。
 */
class LiveService : Service() {
    companion object {
        private const val CHANNEL_ID = "micmask_live"
        private const val NOTIFICATION_ID = 42
        /** 通知栏"停止"按钮优先调用的回调；为空时直接 MicInjector.stopLive。 */
        @Volatile var onStop: (() -> Unit)? = null
        /** 防抖通知刷新。 */
        private val ui by lazy { Handler(Looper.getMainLooper()) }
        /** 待启动的参数（target, semis, status）与 source，由 onStartCommand 取出。 */
        private var pending: Pair<Triple<String, Float, (String) -> Unit>, Int>? = null
        // starting and running are snapshot state, so the store home's 「正在变声」 row follows them.
        /** startForegroundService 已下发但 onStartCommand 还没跑完：期间 stop() 只记 pendingStop，
         *  等 onStartCommand 挂上前台通知后再 stopSelf。 */
        var starting by mutableStateOf(false)
            private set
        /** onStartCommand 已挂前台通知并进入变声流程；onDestroy 时清除。 */
        var running by mutableStateOf(false); private set
        /** starting 期间收到的 stop()：等 onStartCommand 挂上前台通知后再停。 */
        @Volatile private var pendingStop = false

        /**
         * The order matters: pending and starting are set before startForegroundService so
         * onStartCommand sees them, and pendingStop is reset so a stop from an earlier launch
         * cannot cancel this one.
         */
        fun start(
            ctx: Context,
            target: String,
            semis: Float,
            source: Int,
            status: (String) -> Unit
        ) {
            pending = Triple(target, semis, status) to source
            starting = true
            pendingStop = false
            ctx.startForegroundService(Intent(ctx, LiveService::class.java))
        }

        /** 停 LiveService。starting 期间只记 pendingStop，由 onStartCommand 挂上前台通知后再停；否则直接 stopService。 */
        fun stop(ctx: Context) {
            // After startForegroundService the service still has to reach startForeground, so
            // during starting only the flag is set. Dropping pending here means no work is started
            // once the service comes up.
            if (starting) {
                // 启动中：等 onStartCommand 挂上前台通知后再停
                pendingStop = true; pending = null
                L.i("LiveService：启动中收到停止，等前台通知挂上后再停")
                return
            }
            ctx.stopService(Intent(ctx, LiveService::class.java))
        }

        /** 用最新 I18n 覆盖通知标题/文字/按钮。 */
        fun refresh(ctx: Context) {
            if (!running) return   // 没在变声就不碰通知
            scheduleNotify(ctx.applicationContext)
        }

        /** 防抖：清掉未执行的刷新，300ms 后刷新一次，1200ms 后再补一次。 */
        private fun scheduleNotify(ctx: Context) {
            appCtx = ctx
            // Both runnables are removed first, so a burst of refresh calls collapses into one
            // update 300 ms and one 1200 ms after the last call.
            ui.removeCallbacks(doNotify); ui.removeCallbacks(doNotifyLate)
            ui.postDelayed(doNotify, 300L)
            ui.postDelayed(doNotifyLate, 1200L)
        }

        /** 刷新通知用的 applicationContext。 */
        private var appCtx: Context? = null

        /** 在 UI 线程刷新通知；失败直接忽略，不影响变声。 */
        private val doNotify = Runnable {
            val ctx = appCtx
            // running is checked again when the runnable executes, because the service may have
            // been destroyed after the post; the notify is then skipped.
            if (ctx != null && running) {
                runCatching {
                    ctx.getSystemService(NotificationManager::class.java)
                        .notify(NOTIFICATION_ID, build(ctx))
                }
            }
        }
        /** 延后再刷新一次。 */
        private val doNotifyLate = Runnable { doNotify.run() }

        /** 实时变声通知：标题"AI 变声 运行中"，文字为停止引导；按钮为悬浮窗开关和"停止"。 */
        private fun build(ctx: Context): Notification {
            val open = PendingIntent.getActivity(
                ctx, 10,
                Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE
            )
            // The stop and float buttons route back to this service with an action string, and
            // onStartCommand dispatches on it. Distinct request codes keep the three
            // PendingIntents apart.
            val stop = PendingIntent.getService(
                ctx, 11, Intent(ctx, LiveService::class.java).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE
            )
            val floatToggle = PendingIntent.getService(
                ctx, 12, Intent(ctx, LiveService::class.java).setAction("float"),
                PendingIntent.FLAG_IMMUTABLE
            )
            // The float button label is read from LiveFloatService.running each time this builds,
            // so a refresh after toggling shows the new label.
            return Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(tr("{0} 运行中", tr("AI 变声")))
                .setContentText(tr("点「停止」结束，或回到 App 点当前模式的「停止」"))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(
                    Notification.Action.Builder(
                        null,
                        if (LiveFloatService.running) tr("关闭悬浮窗") else tr("开启悬浮窗"),
                        floatToggle
                    ).build()
                )
                .addAction(Notification.Action.Builder(null, tr("停止"), stop).build())
                .build()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 初始化日志与语言，goForeground 要用
        L.init(applicationContext); I18n.init(applicationContext)
        // Creating a channel whose ID already exists is allowed and updates its name, so this runs
        // on every start with the language just initialised.
        getSystemService(NotificationManager::class.java).run {
            createNotificationChannel(
                NotificationChannel(CHANNEL_ID, tr("实时变声"), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // 立即挂前台通知；失败只记日志
        try { goForeground() } catch (t: Throwable) { L.w("LiveService：挂前台通知失败：${t.message}") }
        // Until this line a racing stop() is recorded in pendingStop, and the check below sees it
        // after the foreground attempt.
        starting = false
        // If stop() came during startup, pendingStop sends the service here to stop after going
        // foreground. A normal start without VoiceAccess.allowed ends here too. The stop action
        // skips the access check.
        if (pendingStop || (intent?.action != "stop" && !VoiceAccess.allowed(this))) {
            // 启动期收到了停止，或不是 stop 且没有变声许可：挂过通知后直接停
            pendingStop = false; pending = null
            L.i("LiveService：启动前已收到停止，挂上前台通知后立即停止")
            stopSelf()
            return START_NOT_STICKY
        }
        // The button actions return before running is set and before pending is consumed, so they
        // never start work.
        when (intent?.action) {
            "stop" -> {
                // 优先在主线程调 onStop，没有就直接 stopLive
                onStop?.let { Handler(mainLooper).post { it() } } ?: MicInjector.stopLive(applicationContext)
                stopSelf()
                return START_NOT_STICKY
            }
            "float" -> {
                // 悬浮窗开关：变声继续跑，只切 LiveFloatService 的显示/隐藏
                if (LiveFloatService.running) {
                    // 已开 → 关闭：先写 pref，再关
                    Prefs.main(applicationContext).edit().putBoolean("lf_on", false).apply()
                    LiveFloatService.toggle(applicationContext, false)
                } else {
                    // 未开 → 需要悬浮窗权限；没授权就打开 App
                    if (!FloatingPlayService.canDraw(this)) {
                        // Without overlay permission the app is opened instead, and the lf_on pref
                        // is left unchanged.
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        )
                    } else {
                        Prefs.main(applicationContext).edit().putBoolean("lf_on", true).apply()
                        LiveFloatService.toggle(applicationContext, true)
                    }
                }
                return START_NOT_STICKY
            }
        }
        // This is set before scheduleNotify, because doNotify and refresh both require running.
        running = true
        // 用当前语言刷新通知
        scheduleNotify(applicationContext)
        // If nothing is stashed, the service stays foreground with no work started.
        val (work, source) = pending ?: run {
            return START_NOT_STICKY
        }
        // Clearing pending means each start() hands its parameters over only once.
        pending = null
        val (t, s, st) = work
        startWork(t, s, st, source)
        return START_NOT_STICKY
    }

    /** 挂前台通知：系统权限模式且已授录音权限时用麦克风+媒体播放类型，失败则退回媒体播放类型。 */
    private fun goForeground() {
        val notification = build(this)
        if (Build.VERSION.SDK_INT >= 30 && MicInjector.privMode &&
            checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                startForeground(
                    NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                )
            } catch (t: Throwable) {
                // 被系统拒 → 退回媒体播放类型，保留通知
                L.w("系统权限模式：麦克风前台服务启动失败（${t.message}），退回媒体播放类型，切后台后录音可能被静音")
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            }
        } else {
            // startForeground with a service type exists from API 29; older releases use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIFICATION_ID, notification)
            }
        }
    }

    /**
     * The work runs on a new thread, and its status messages are posted to the main looper. The
     * callback given to startLive instead calls status directly and stops the service once
     * MicInjector.liveOn is false.
     */
    private fun startWork(target: String, semis: Float, status: (String) -> Unit, source: Int) {
        Thread {
            val ui = Handler(mainLooper)
            try {
                // Without the grant, the user gets notReadyMsg and the service stops before any
                // model is sent.
                if (!MicInjector.shizukuGranted()) {
                    ui.post { status(MicInjector.notReadyMsg()) }
                    stopSelf()
                    return@Thread
                }
                ui.post { status(tr("把模型交给注入服务…")) }
                val names = ModelStore.liveNames(applicationContext)
                val err = MicInjector.sendLiveModels(applicationContext, names)
                // A non-null error from sendLiveModels becomes an exception, so the catch below
                // reports it and stops the service.
                if (err != null) throw IllegalStateException(tr("传模型失败：{0}", err))
                MicInjector.startLive(applicationContext, target, semis, source) { msg ->
                    status(msg)
                    if (!MicInjector.liveOn) stopSelf()
                }
            } catch (t: Throwable) {
                L.e("LiveService", t)
                ui.post { status(tr("启动失败：{0}", t.message)) }
                stopSelf()
            }
        }.start()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        // Clearing running makes queued doNotify runs and later refresh calls leave the
        // notification alone after destruction.
        running = false
        super.onDestroy()
    }
}
