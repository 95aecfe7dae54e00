package com.syvofen.galvolia.store

import androidx.compose.ui.graphics.Color

/**
 * Immutable value whose data-class equality and copy cover every field; callers may omit voiceId.
 */
data class Banner(
    val art: Int,
    val description: String,
    val action: String,
    val category: String,
    val ink: Color,
    val voiceId: String? = null,   // voice id this banner points at, if any
)
