/*
 * Packs the pay action into a no-argument function value. The store and four string states are
 * captured once when it is built and passed unchanged to pay on every invoke, so a caller can
 * start payment without holding those states itself.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Pay 引用
internal class DialogPayRef(
    private val store: VoiceStoreModel,
    private val dialogIdDelegate: MutableState<String>,
    private val payVoiceDelegate: MutableState<String>,
    private val pageDelegate: MutableState<String>,
    private val originDelegate: MutableState<String>
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "pay",
    "StoreApp\$pay(Lcom/syvofen/galvolia/store/VoiceStoreModel;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
    0
), Function0<Any?> {
    /**
     * The argument order follows the descriptor string: store, then dialog id, pay voice, page and
     * origin.
     */
    override fun invoke() = pay(
        store,
        dialogIdDelegate,
        payVoiceDelegate,
        pageDelegate,
        originDelegate
    )
}
