/*
 * The floating playback window's service. Its callers only ask canDraw: whether this app may draw
 * over other apps, which every floating window here needs.
 */
package com.syvofen.galvolia

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.provider.Settings

/** 悬浮播放窗服务。 */
class FloatingPlayService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** 有没有悬浮窗（在其它应用上层显示）权限。 */
        fun canDraw(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)
    }
}
