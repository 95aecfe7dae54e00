/*
 * Restores the status and navigation bar icon appearance saved before the page changed it. A null
 * saved value leaves that bar as it is.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class MemberPayPageDisposeResult(
    private val oldStatus: Boolean?,
    private val controller: WindowInsetsControllerCompat,
    private val oldNav: Boolean?
) : DisposableEffectResult {
    override fun dispose() {
        oldStatus?.let(controller::setAppearanceLightStatusBars)
        oldNav?.let(controller::setAppearanceLightNavigationBars)
    }
}
