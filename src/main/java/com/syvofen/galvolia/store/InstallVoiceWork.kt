/*
 * Installs one voice, copying each progress fraction from the cache into the preparation's shared
 * progress field.
 */
package com.syvofen.galvolia.store

/** Runs the pre-install hook, then installs the voice's model files while reporting progress. */
internal suspend fun installVoiceWork(
    beforeInstall: () -> Unit,
    model: VoiceStoreModel,
    payload: Payload,
    voice: StoreVoice,
    preparation: VoiceStoreModel.Preparation
) {
    beforeInstall()
    // beforeInstall is also handed to installModels, in addition to the direct call above.
    model.cache.installModels(payload, voice.files, beforeInstall) { fraction ->
        preparation.progress = fraction
    }
}
