/*
 * Starts artwork caching concurrently and checks the model cache without waiting for the artwork
 * to finish.
 */
package com.syvofen.galvolia.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches artwork caching in the scope, then checks the model cache for the catalog. */
internal suspend fun CoroutineScope.cacheCatalog(
    model: VoiceStoreModel,
    directory: VoiceCatalog
) {
    // launch returns at once, so this job belongs to the receiver scope and may outlive this
    // function.
    launch {
        cacheCatalogArtwork(model, directory)
    }
    model.checkModelCache(directory)
}
