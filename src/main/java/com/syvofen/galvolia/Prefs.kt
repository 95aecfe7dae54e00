package com.syvofen.galvolia

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException

/** The app's main settings. */
object Prefs {
    const val MAIN = "main"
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
