/*
 * Same back call with the same state holders as StoreAppBackAction, packaged as a separate
 * callback object.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class StoreAppBackFromDialog(
    private val store: VoiceStoreModel,
    private val page: MutableState<String>,
    private val origin: MutableState<String>,
    private val payVoice: MutableState<String>,
    private val dialogId: MutableState<String>,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() { back(store, page, origin, payVoice, dialogId, tab) }
}
