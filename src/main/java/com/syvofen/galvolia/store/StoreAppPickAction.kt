/*
 * Adapts pick into a callback that takes the chosen voice. The active flag is captured once at
 * construction, so later changes to it are not seen.
 */
package com.syvofen.galvolia.store

import androidx.compose.runtime.MutableState

internal class StoreAppPickAction(
    private val store: VoiceStoreModel,
    private val active: Boolean,
    private val chosen: MutableState<String>,
    private val dialogId: MutableState<String>,
) : (StoreVoice) -> Unit {
    override fun invoke(voice: StoreVoice) { pick(store, active, chosen, dialogId, voice) }
}
