/*
 * Wraps the shared back routine as a no-argument callback. It passes the store and the page,
 * origin, payment voice, dialog and tab state holders to that routine.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class StoreAppBackAction(
    private val store: VoiceStoreModel,
    private val page: MutableState<String>,
    private val origin: MutableState<String>,
    private val payVoice: MutableState<String>,
    private val dialogId: MutableState<String>,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() { back(store, page, origin, payVoice, dialogId, tab) }
}
