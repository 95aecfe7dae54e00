/*
 * Keeps a voice-store download in the foreground with one notification: start launches the service
 * with a title and text, progress redraws the notification with a progress bar (only when the whole
 * percentage changes, since it is called for every received chunk), and stop ends the service and
 * its notification. A progress call after stop posts nothing.
 */
package com.syvofen.galvolia.repo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.syvofen.galvolia.tr

/** 下载前台服务：下载期间在通知栏显示名称与进度。 */
class DownloadService : Service() {
    companion object {
        private const val CHANNEL_ID = "galvolia_download"
        private const val NOTIFICATION_ID = 43
        @Volatile private var active = false
        @Volatile private var text = ""
        @Volatile private var percent = -1

        /** 开始下载 [name]，通知文字为 [text]。 */
        fun start(ctx: Context, name: String, text: String) {
            active = true
            this.text = text
            percent = -1
            ctx.startForegroundService(Intent(ctx, DownloadService::class.java).putExtra("name", name))
        }

        /** 下载进度 [fraction]（0..1）。 */
        fun progress(ctx: Context, fraction: Float, name: String) {
            val next = (fraction.coerceIn(0f, 1f) * 100).toInt()
            if (!active || next == percent) return
            percent = next
            ctx.getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, build(ctx, name))
        }

        fun stop(ctx: Context) {
            active = false
            ctx.stopService(Intent(ctx, DownloadService::class.java))
        }

        private fun build(ctx: Context, name: String): Notification =
            Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(name)
                .setContentText(if (percent < 0) text else tr("{0} · {1}%", text, percent))
                .setProgress(100, percent.coerceAtLeast(0), percent < 0)
                .setOngoing(true)
                .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, tr("下载"), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = build(this, intent?.getStringExtra("name").orEmpty())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTIFICATION_ID, notification)
        // A stop that came before the service started leaves it no download to show.
        if (!active) stopSelf()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
