/*
 * Runs when a disposable effect leaves composition. It first detaches the lifecycle observer from
 * its owner, so no further lifecycle events reach it, and then stops any preview still playing in
 * the store.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// 释放效果
class StoreAppOnDispose(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val store: VoiceStoreModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.lifecycle.removeObserver(observer)
        store.stopPreview()
    }
}
