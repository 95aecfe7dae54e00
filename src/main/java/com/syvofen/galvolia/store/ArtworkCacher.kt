/*
 * Caches portraits for every voice in the catalog. When the catalog has an artwork archive, all
 * portraits are installed from it in one step. Otherwise, one coroutine is launched per voice that
 * has a portrait.
 */
package com.syvofen.galvolia.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal class ArtworkCacher(
    private val directory: VoiceCatalog,
    private val model: VoiceStoreModel,
) {
    suspend fun run(scope: CoroutineScope) {
        val artworkArchive = directory.artworkArchive
        if (artworkArchive != null) {
            val ids = directory.voices.map { it.id }
            // Every voice id is passed here, even for voices without a portrait, but
            // installArtwork only receives the non-null portraits.
            model.cachePortraits(ids) {
                model.cache.installArtwork(
                    artworkArchive,
                    directory.voices.mapNotNull { it.portrait },
                )
            }
        } else {
            // At most four portrait downloads run at the same time.
            val semaphore = Semaphore(4)
            directory.voices.forEach { voice ->
                val portrait = voice.portrait ?: return@forEach
                // run returns once the jobs are launched and does not wait for them, because they
                // run in the caller's scope.
                scope.launch {
                    semaphore.acquire()
                    try {
                        model.cachePortraits(listOf(voice.id)) {
                            model.cache.installPortrait(portrait)
                        }
                    } finally {
                        semaphore.release()
                    }
                }
            }
        }
    }
}
