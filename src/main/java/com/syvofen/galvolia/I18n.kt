package com.syvofen.galvolia

import android.content.Context

/**
 * UI text is written in Chinese, the source language, and passes through [tr]. No other language
 * ships, so [init] has nothing to load.
 */
object I18n {
    @Suppress("UNUSED_PARAMETER")
    fun init(ctx: Context) {}
}

/** [text] with `{0}`, `{1}`… replaced by [args]; `%d`-style formats are left for String.format. */
fun tr(text: String, vararg args: Any?): String {
    if (args.isEmpty()) return text
    return Regex("\\{(\\d+)\\}").replace(text) { m ->
        val i = m.groupValues[1].toInt()
        if (i < args.size) args[i].toString() else m.value
    }
}
