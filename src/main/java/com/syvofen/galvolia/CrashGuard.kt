/*
 * The launch guard. Each launch of MainActivity stays pending until its first frame is drawn; when
 * a launch finds the last LIMIT launches still pending (they died before drawing), it asks for the
 * crash page instead of the UI. From there the user restarts normally or in safe mode, which holds
 * for that one launch. An uncaught exception is written to the app log (L) before the process
 * dies, so the crash page can share it.
 */
package com.syvofen.galvolia

import android.content.Context

// 启动守护：连续几次启动都没画出首帧时改开崩溃应急页
object CrashGuard {
    private const val PREFS = "crash_guard"
    private const val PENDING = "pending_launches"
    private const val SAFE_NEXT = "safe_next"
    /** 连续这么多次启动没画出首帧，就进应急页。 */
    private const val LIMIT = 2

    /** 本次启动是安全模式（应急页选的）。 */
    @Volatile var safeMode = false
        private set

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 启动时调用：返回 true 表示该打开应急页；否则记下本次启动，等 [onFirstFrame] 清掉。 */
    fun onLaunch(ctx: Context): Boolean {
        L.init(ctx)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous !is LogCrash) Thread.setDefaultUncaughtExceptionHandler(LogCrash(previous))
        val sp = prefs(ctx)
        safeMode = sp.getBoolean(SAFE_NEXT, false)
        val pending = sp.getInt(PENDING, 0)
        if (!safeMode && pending >= LIMIT) return true
        // commit, not apply: a launch that dies right away must still be counted
        sp.edit().putInt(PENDING, pending + 1).remove(SAFE_NEXT).commit()
        return false
    }

    /** 首帧已画出：这次启动成功。 */
    fun onFirstFrame(ctx: Context) {
        prefs(ctx).edit().putInt(PENDING, 0).apply()
    }

    /** 应急页的选择：清掉计数，[safe] 为 true 时下一次启动进安全模式。 */
    fun reset(ctx: Context, safe: Boolean) {
        prefs(ctx).edit().putInt(PENDING, 0).putBoolean(SAFE_NEXT, safe).commit()
    }

    /** 先把崩溃写进日志，再交给原来的处理。 */
    private class LogCrash(private val next: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            L.e("崩溃（线程 ${t.name}）", e)
            next?.uncaughtException(t, e)
        }
    }
}
