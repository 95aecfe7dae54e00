/*
 * Delegates the preview lookup to the model's cache, so any suspension or failure comes from that
 * call.
 */
package com.syvofen.galvolia.store

import java.io.File

/** Resolves the preview file for a voice through the resource cache. */
internal suspend fun previewDestination(model: VoiceStoreModel, voice: StoreVoice): File {
    return model.cache.preview(voice)
}
