/*
 * Checks the model cache against the catalog. It finds the voices whose own model files verify
 * and, for every other voice, the archives that verify.
 */
package com.syvofen.galvolia.store

internal class ModelCacheCheck(
    private val model: VoiceStoreModel,
    private val directory: VoiceCatalog,
) {
    // Returns the ids of voices with verified models and the hashes of verified archives for the rest.
    fun run(): Pair<Set<String>, Set<String>> {
        // No voice counts unless the shared base models verify first, and voices with an empty
        // file list are always excluded.
        val installed = if (model.cache.modelsVerified(directory.base)) {
            directory.voices
                .filter { voice -> voice.files.isNotEmpty() && model.cache.modelsVerified(voice.files) }
                .mapTo(mutableSetOf()) { it.id }
        } else {
            emptySet()
        }
        val archives = directory.voices.asSequence()
            .filter { it.id !in installed }
            .mapNotNull { it.archive }
            .distinctBy { it.hash }
            .filter(model.cache::archiveVerified)
            .map { it.hash }
            .toSet()
        return installed to archives
    }
}
