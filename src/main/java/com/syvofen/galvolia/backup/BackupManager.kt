/*
 * What a backup holds and how it is put back: the settings files (general settings, model
 * repositories, voice aliases and order) and the files under the voiceprint and TTS library
 * folders. Models, logs, recordings and outputs stay out. A backup being restored is unpacked into
 * the cache first; restore then replaces each known settings file and folder with its content, and
 * restart starts the app again in a fresh process.
 */
package com.syvofen.galvolia.backup

import android.content.Context
import android.content.Intent
import android.os.Process
import com.syvofen.galvolia.BuildConfig
import com.syvofen.galvolia.L
import com.syvofen.galvolia.Prefs
import java.io.File
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BackupManager {
    /** 备份的设置文件。 */
    val PREF_GROUPS = listOf(Prefs.MAIN, Prefs.REPOS, Prefs.VOICE_ALIAS)
    /** 备份的文件夹（filesDir 下）：声纹、常用语音。 */
    val FILE_GROUPS = listOf("voiceprint", "tts_library")

    private fun stamp(pattern: String) = SimpleDateFormat(pattern, Locale.ROOT).format(Date())
    private fun unpackDir(ctx: Context) = File(ctx.cacheDir, "restore")

    fun defaultName(): String = "galvolia-backup-${stamp("yyyyMMdd-HHmm")}.zip"

    /** 写出备份，返回写入的字节数。 */
    fun save(ctx: Context, out: OutputStream): Long {
        val prefs = PREF_GROUPS.associateWith { ctx.getSharedPreferences(it, Context.MODE_PRIVATE).all.filterValues { v -> v != null } }
        val dirs = FILE_GROUPS.associateWith { File(ctx.filesDir, it) }
        val counts = mapOf("prefs" to prefs.values.sumOf { it.size }, "repos" to prefs.getValue(Prefs.REPOS).size,
            "voiceAliases" to prefs.getValue(Prefs.VOICE_ALIAS).size) +
            dirs.mapValues { (_, d) -> d.walkTopDown().count { it.isFile } }
        val m = BackupCodec.Manifest(BackupCodec.FORMAT, stamp("yyyy-MM-dd HH:mm"), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, counts)
        var n = 0L
        val counting = object : FilterOutputStream(out) {
            override fun write(b: Int) { out.write(b); n++ }
            override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); n += len }
        }
        BackupCodec.write(counting, m, prefs, dirs)
        L.i("备份：${counts}，$n 字节")
        return n
    }

    /** 解开备份到缓存目录，等用户确认。 */
    fun open(ctx: Context, input: InputStream): BackupCodec.Unpacked = BackupCodec.read(input, unpackDir(ctx))

    /** 覆盖本机的设置与文件夹；认不出的设置组和文件组不动。 */
    fun restore(ctx: Context, pkg: BackupCodec.Unpacked) {
        for (group in PREF_GROUPS) {
            val e = ctx.getSharedPreferences(group, Context.MODE_PRIVATE).edit().clear()
            pkg.prefs[group].orEmpty().forEach { (k, v) ->
                @Suppress("UNCHECKED_CAST")
                when (v) {
                    is Boolean -> e.putBoolean(k, v); is Int -> e.putInt(k, v); is Long -> e.putLong(k, v)
                    is Float -> e.putFloat(k, v); is String -> e.putString(k, v); is Set<*> -> e.putStringSet(k, v as Set<String>)
                }
            }
            e.commit()
        }
        for (group in FILE_GROUPS) {
            val dir = File(ctx.filesDir, group)
            dir.deleteRecursively()
            pkg.files[group].orEmpty().forEach { p -> pkg.file(group, p).copyTo(File(dir, p), overwrite = true) }
        }
        L.i("恢复：来自 ${pkg.manifest.appVersionName}（${pkg.manifest.createdAt}），${pkg.manifest.counts}")
        discard(ctx)
    }

    fun discard(ctx: Context) { unpackDir(ctx).deleteRecursively() }

    fun fromNewer(m: BackupCodec.Manifest) = m.appVersionCode > BuildConfig.VERSION_CODE

    /** 重新打开启动页并结束本进程，恢复的设置在新进程里读入。 */
    fun restart(ctx: Context) {
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.component?.let {
            ctx.startActivity(Intent.makeRestartActivityTask(it))
        }
        Process.killProcess(Process.myPid())
    }
}
