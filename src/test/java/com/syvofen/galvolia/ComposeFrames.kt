package com.syvofen.galvolia

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor

/**
 * Compose's main-thread dispatcher (AndroidUiDispatcher.Main) outlives a test, but Robolectric drops
 * the frame callbacks it had posted: let it post again, or no frame would run after a class's first test.
 */
fun rearmComposeFrames() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
    AndroidUiDispatcher::class.java.declaredFields.filter { it.name.startsWith("scheduled") }
        .forEach { it.isAccessible = true; it.setBoolean(main, false) }
}
