/*
 * Closes the voice dialog and starts a preview of its voice, unless that voice is already playing.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.MutableState

internal class StoreAppPreviewAction(
    private val store: VoiceStoreModel,
    private val dialog: StoreVoice,
    private val dialogId: MutableState<String>,
) : () -> Unit {
    override fun invoke() { dialogId.value = ""; if (store.playing != dialog.id) store.preview(dialog) }
}
