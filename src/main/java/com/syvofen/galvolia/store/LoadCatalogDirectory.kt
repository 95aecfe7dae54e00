/*
 * Returns whatever catalog the model's source yields, without changing it.
 */
package com.syvofen.galvolia.store

/** Fetches the voice catalog from the remote source. */
internal suspend fun loadCatalogDirectory(model: VoiceStoreModel): VoiceCatalog {
    return model.source.catalog()
}
