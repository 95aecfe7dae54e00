package com.syvofen.galvolia

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** App log: Logcat, and after [init] also a text file in the app's files dir (shared from the crash page). */
object L {
    private const val TAG = "galvolia"
    @Volatile var file: File? = null
        private set

    fun init(ctx: Context) {
        if (file == null) file = File(ctx.filesDir, "logs/app.log").apply { parentFile?.mkdirs() }
    }

    fun i(msg: String) = write('I', msg, null).also { Log.i(TAG, msg) }
    fun w(msg: String, t: Throwable? = null) = write('W', msg, t).also { Log.w(TAG, msg, t) }
    fun e(msg: String, t: Throwable? = null) = write('E', msg, t).also { Log.e(TAG, msg, t) }

    @Synchronized private fun write(level: Char, msg: String, t: Throwable?) {
        val f = file ?: return
        runCatching {
            val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT).format(Date())
            f.appendText("$time $level $msg${t?.let { "\n" + Log.getStackTraceString(it) } ?: ""}\n")
        }
    }
}
