/*
 * Forwards the catalog to the model's artwork caching and adds no logic of its own.
 */
package com.syvofen.galvolia.store

/** Caches the artwork of the given catalog. */
internal suspend fun cacheCatalogArtwork(model: VoiceStoreModel, directory: VoiceCatalog) {
    model.cacheArtwork(directory)
}
