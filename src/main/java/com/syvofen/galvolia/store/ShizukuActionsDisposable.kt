/*
 * Disposable effect result that detaches a lifecycle observer. Its logic matches
 * RuntimePanelDisposable.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ShizukuActionsDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal, the observer would keep getting events after the effect leaves
     * composition.
     */
    override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) }
}
