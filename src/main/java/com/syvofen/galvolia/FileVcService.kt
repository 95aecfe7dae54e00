/*
 * Keeps a foreground progress notification up while a file voice conversion runs, and sends its
 * Cancel button back to the caller. All state lives in companion fields. start stores the title,
 * the cancel callback and running, then starts the service. onStartCommand promotes the service to
 * foreground with the current notification, or runs the stored callback for the cancel action.
 * update rewrites the stage text and percentage and re-posts the notification. stop clears running
 * and the callback, stops the service and removes the notification.
 */
package com.syvofen.galvolia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/** 文件变声的前台服务：转换期间在状态栏显示进度通知，通知里可取消。
 *  [start]/[stop] 跟随转换起止。 */
class FileVcService : Service() {

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        I18n.init(applicationContext)
        // The notification's cancel PendingIntent targets this same service with ACTION_CANCEL, so
        // a tap arrives here. onCancel is null after stop, so a late tap does nothing.
        if (i?.action == ACTION_CANCEL) {
            onCancel?.invoke()
            return START_NOT_STICKY
        }
        try {
            // This promotes the service started by startForegroundService in start. The dataSync
            // type is passed only from Android Q on, and 0 before that. If promotion throws, the
            // service stops itself.
            ServiceCompat.startForeground(
                this, NID, note(applicationContext),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
            )
        } catch (t: Throwable) {
            L.w("文件变声前台服务启动失败：${t.message}")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); super.onDestroy() }

    companion object {
        private const val CH = "file_vc"
        private const val NID = 7311
        private const val ACTION_CANCEL = "com.syvofen.galvolia.FILEVC_CANCEL"

        @Volatile private var title: String = ""
        @Volatile private var text: String = ""
        @Volatile private var pct: Float = -1f       // -1 = 不确定（无百分比）
        @Volatile private var onCancel: (() -> Unit)? = null
        @Volatile private var running = false
        @Volatile private var lastT = 0L

        private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java).also {
            if (it.getNotificationChannel(CH) == null) it.createNotificationChannel(
                NotificationChannel(CH, tr("文件变声进度"), NotificationManager.IMPORTANCE_LOW))
        }
        private fun note(ctx: Context): Notification {
            nm(ctx)
            val open = PendingIntent.getActivity(ctx, 0,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val cancel = PendingIntent.getService(ctx, 1, Intent(ctx, FileVcService::class.java)
                .setAction(ACTION_CANCEL),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // pct is a fraction. For example 0.375 becomes 37 and shows "37% · stage". At -1 the
            // bar is indeterminate, and pi (-100) is clamped to 0 for setProgress.
            val pi = (pct * 100).toInt()
            return NotificationCompat.Builder(ctx, CH)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(tr("文件变声 {0}", title))
                .setContentText(if (pct >= 0f) "$pi% · $text" else text.ifEmpty { tr("准备中…") })
                .setOnlyAlertOnce(true).setOngoing(true).setSilent(true).setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setProgress(100, pi.coerceAtLeast(0), pct < 0f)
                .setContentIntent(open)
                .addAction(0, tr("取消"), cancel)
                .build()
        }

        /** 前台启动。[cancel] 由通知「取消」触发。 */
        fun start(ctx: Context, name: String, cancel: () -> Unit) {
            // Titles are cut to 40 characters. Text and pct are reset so values from a previous
            // run don't appear in the first notification.
            title = name.take(40); text = ""; pct = -1f; onCancel = cancel; running = true
            runCatching { ctx.startForegroundService(Intent(ctx, FileVcService::class.java)) }
                .onFailure { L.w("文件变声前台服务启动失败：${it.message}") }
        }
        /** 阶段/百分比更新；p<0 = 不确定。内部限频发通知。 */
        fun update(ctx: Context, stage: String, p: Float) {
            // Updates after stop are ignored, so they cannot re-post the notification that stop
            // cancelled.
            if (!running) return
            text = stage; pct = p
            val now = System.currentTimeMillis()
            // A determinate update arriving 100 ms after the last post only stores text and pct.
            // Those values appear with the next notification that does get posted.
            if (now - lastT < 250 && p >= 0f) return  // 只对确定进度限频，不确定进度立刻刷新
            lastT = now
            runCatching { nm(ctx).notify(NID, note(ctx)) }
        }
        /** 转换结束：停服务、清通知。 */
        fun stop(ctx: Context) {
            running = false; onCancel = null
            runCatching { ctx.stopService(Intent(ctx, FileVcService::class.java)) }
            runCatching { nm(ctx).cancel(NID) }
        }
    }
}
