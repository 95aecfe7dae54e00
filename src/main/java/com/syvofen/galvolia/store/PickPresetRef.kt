/*
 * Packs a call to pick into a one-argument function value. The store, the active flag and the
 * chosen and dialog-id states are fixed when it is built, and each invoke adds the StoreVoice as
 * pick's last argument.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Pick 引用
internal class PickPresetRef(
    private val store: VoiceStoreModel,
    private val active: Boolean,
    private val chosenDelegate: MutableState<String>,
    private val dialogIdDelegate: MutableState<String>,
) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java,
    "pick",
    "StoreApp\$pick(Lcom/syvofen/galvolia/store/VoiceStoreModel;ZLandroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/syvofen/galvolia/store/StoreVoice;)V",
    0
), Function1<StoreVoice, Any?> {
    override fun invoke(voice: StoreVoice) { pick(store, active, chosenDelegate, dialogIdDelegate, voice) }
}
