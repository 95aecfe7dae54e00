/*
 * Keeps the app alive while an update downloads: a foreground service (dataSync) that shows
 * Updater's progress notification. UpdateDownload starts it before the first source and stops it
 * when the download ends, fails or is cancelled; Updater.progressNote refreshes the same
 * notification while it runs.
 */
package com.syvofen.galvolia.update

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.syvofen.galvolia.I18n
import com.syvofen.galvolia.L

/** 更新下载的前台服务。 */
class UpdateService : Service() {

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        I18n.init(applicationContext)
        try {
            val tag = (Updater.state.value as? Updater.State.Downloading)?.r?.tag.orEmpty()
            ServiceCompat.startForeground(
                this, Updater.NOTE_ID, Updater.progressNotification(applicationContext, tag),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
            )
        } catch (t: Throwable) {
            L.w("更新前台服务启动失败：${t.message}")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); super.onDestroy() }

    companion object {
        fun start(ctx: Context) {
            runCatching { ctx.startForegroundService(Intent(ctx, UpdateService::class.java)) }
                .onFailure { L.w("更新前台服务启动失败：${it.message}") }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, UpdateService::class.java)) }
        }
    }
}
