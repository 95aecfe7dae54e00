/*
 * Checks whether the app's external files directory accepts a write, once per process, and returns
 * a hint for the user at most once per install. onAppStart sets the volatile checked flag, so
 * later calls return null. It then probes with unwritable and stores the "already hinted" flag in
 * the ext_dir preferences. When the directory is writable again it clears that flag, so a later
 * failure shows the hint again.
 */
package com.syvofen.galvolia

import android.content.Context
import java.io.File
import java.nio.file.Files

/**
 * App 外部数据目录可写性检测。
 *
 * 依赖 context.getExternalFilesDir() 的功能（QQ 待发录音、TTS 文本、录音/输出目录、外部模型目录）
 * 在该目录不可写时会失败。启动时探测一次，不可写时返回提示文案（每次安装只提示一次）。
 */
object ExtDirCheck {
    private const val KEY = "ext_unwritable_hinted"
    @Volatile private var checked = false

    /** 目录可写返回 null，写入失败返回错误描述；目录为 null 或不是目录时也返回 null。 */
    fun unwritable(dir: File?): String? {
        // A missing or non-directory path counts as writable, so no hint appears when
        // getExternalFilesDir returns null.
        if (dir == null || !dir.isDirectory) return null
        val probe = File(dir, ".mm-write-probe")
        return try {
            Files.write(probe.toPath(), byteArrayOf(1))
            Files.deleteIfExists(probe.toPath())
            null
        } catch (e: Exception) {
            "${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /** 启动时调用。返回要弹的提示文案；可写或已提示过则返回 null（仍记日志）。 */
    fun onAppStart(ctx: Context): String? {
        if (checked) return null
        checked = true
        val dir = ctx.getExternalFilesDir(null)
        val err = unwritable(dir)
        val sp = ctx.getSharedPreferences("ext_dir", Context.MODE_PRIVATE)
        if (err == null) {
            // 已恢复可写 → 清除已提示标记，方便下次再坏时再次提示。
            if (sp.getBoolean(KEY, false)) {
                sp.edit().remove(KEY).apply()
                L.i("外部数据目录已恢复可写：${dir?.path}")
            }
            return null
        }
        val hinted = sp.getBoolean(KEY, false)
        L.w("外部数据目录不可写：${dir?.path}（$err）；依赖它的功能（QQ 待发录音、TTS 文本、录音 / 输出、外部模型目录）可能失败；${if (hinted) "之前已提示过，本次不再提示" else "已提示用户"}")
        if (hinted) return null
        sp.edit().putBoolean(KEY, true).apply()
        return tr("App 外部数据目录（Android/data/com.exivo.connect.fcm）无法写入，部分功能可能失败。可用文件管理器或 root 删除该目录后重启 App")
    }
}
