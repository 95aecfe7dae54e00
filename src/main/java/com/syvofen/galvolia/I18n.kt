package com.syvofen.galvolia

import android.content.Context
import java.util.Locale

/**
 * UI text is written in Chinese, the source language, and passes through [tr]. No other language
 * ships, so [init] only records the system language the texts are shown in.
 */
object I18n {
    @Volatile var locale: Locale = Locale.SIMPLIFIED_CHINESE
        private set

    fun init(ctx: Context) {
        locale = ctx.resources.configuration.locales[0] ?: locale
    }
}

/** [text] with `{0}`, `{1}`… replaced by [args]; `%d`-style formats are left for String.format. */
fun tr(text: String, vararg args: Any?): String {
    if (args.isEmpty()) return text
    return Regex("\\{(\\d+)\\}").replace(text) { m ->
        val i = m.groupValues[1].toInt()
        if (i < args.size) args[i].toString() else m.value
    }
}
