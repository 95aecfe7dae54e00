/*
 * Wraps pay as a no-argument function value. The store and the dialog-id, pay-voice, page and
 * origin states are held from construction, and every invoke forwards them to pay in that order.
 * Repeated calls therefore always act on the same state objects.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class BannerPayRef(
    private val store: VoiceStoreModel,
    private val dialogIdDelegate: MutableState<String>,
    private val payVoiceDelegate: MutableState<String>,
    private val pageDelegate: MutableState<String>,
    private val originDelegate: MutableState<String>,
) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "pay", "StoreApp\$pay(Lcom/syvofen/galvolia/store/VoiceStoreModel;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V", 0),
    Function0<Any?> {
    override fun invoke() {
        pay(store, dialogIdDelegate, payVoiceDelegate, pageDelegate, originDelegate)
    }
}
