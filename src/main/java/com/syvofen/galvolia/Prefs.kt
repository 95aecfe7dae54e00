package com.syvofen.galvolia

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException

/** The app's main settings. */
object Prefs {
    const val MAIN = "main"
    /** 模型仓库：地址 → 是否启用。 */
    const val REPOS = "model_repos"
    /** 音色别名与排序：音色 id → 显示名。 */
    const val VOICE_ALIAS = "voice_alias"
    fun main(ctx: Context): SharedPreferences = ctx.getSharedPreferences(MAIN, Context.MODE_PRIVATE)
}

/** Writes [file] through a temp file beside it that [block] fills, then renames it into place. */
fun writeAtomic(file: File, block: (File) -> Unit) {
    file.parentFile?.mkdirs()
    val tmp = File(file.parentFile, ".${file.name}.tmp")
    try {
        block(tmp)
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) throw IOException("cannot replace $file")
        }
    } finally {
        tmp.delete()
    }
}

@JvmName("writeAtomicTo")
fun File.writeAtomic(block: (File) -> Unit) = writeAtomic(this, block)
