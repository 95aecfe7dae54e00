package com.syvofen.galvolia.store

// 音色目录快照。
data class VoiceCatalog(
    val base: List<Payload>,
    val voices: List<StoreVoice>,
    val baseArchive: Payload? = null,
    val artworkArchive: Payload? = null
)
