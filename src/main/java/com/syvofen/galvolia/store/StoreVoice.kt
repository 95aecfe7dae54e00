/*
 * Describes a store voice, including its preview, model files and optional archive and portrait
 * payloads.
 */
package com.syvofen.galvolia.store

// 商店音色
data class StoreVoice(
    val id: String,
    val name: String,
    val category: String,
    val tone: String,
    val preview: Payload,
    val files: List<Payload>,
    val initialSemitones: Int?,
    val archive: Payload? = null,
    val portrait: Payload? = null,
) {
    /**
     * Cuts the first file's name at "_stream", so "alto_stream.bin" gives "alto". A name without
     * that marker is returned whole, and an empty file list gives null.
     */
    val engineId get() = files.firstOrNull()?.name?.substringBefore("_stream")
}
