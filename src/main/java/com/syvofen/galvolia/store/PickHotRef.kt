/*
 * Binds the store, the active flag and the chosen and dialog-id states, then passes each
 * StoreVoice given to invoke into pick as its voice argument. The named arguments tie each
 * captured value to the pick parameter it fills.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class PickHotRef(
    private val store: VoiceStoreModel,
    private val active: Boolean,
    private val chosenDelegate: MutableState<String>,
    private val dialogIdDelegate: MutableState<String>,
) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "pick", "StoreApp\$pick(Lcom/syvofen/galvolia/store/VoiceStoreModel;ZLandroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/syvofen/galvolia/store/StoreVoice;)V", 0),
    Function1<StoreVoice, Any?> {
    override fun invoke(voice: StoreVoice) {
        pick(
            store = store,
            active = active,
            chosenDelegate = chosenDelegate,
            dialogIdDelegate = dialogIdDelegate,
            voice = voice
        )
    }
}
