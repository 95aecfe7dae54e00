/*
 * Turns pay into a no-argument callback. It passes the store and the dialog, payment voice, page
 * and origin state holders in that order.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.MutableState

internal class StoreAppPayAction(
    private val store: VoiceStoreModel,
    private val dialogId: MutableState<String>,
    private val payVoice: MutableState<String>,
    private val page: MutableState<String>,
    private val origin: MutableState<String>,
) : () -> Unit {
    override fun invoke() { pay(store, dialogId, payVoice, page, origin) }
}
