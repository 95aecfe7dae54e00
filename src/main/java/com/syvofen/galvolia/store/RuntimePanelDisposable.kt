/*
 * Ends a lifecycle registration when its Compose disposable effect is disposed.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RuntimePanelDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the observer that was added to this owner's lifecycle, so it gets no more lifecycle
     * events.
     */
    override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) }
}
