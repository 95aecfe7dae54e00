/*
 * Draws a voice's portrait as a circle, with an optional dimmed overlay that reports the voice's
 * preparation state. The portrait file comes from the store and is decoded on the IO dispatcher.
 * Until decoding finishes, or when there is no usable image, a peach background fills the circle.
 * The overlay reads its status text, preparing flag and progress from the same store on each
 * recomposition.
 */
package com.syvofen.galvolia.store

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun VoicePortrait(
    voice: StoreVoice,
    store: VoiceStoreModel,
    modifier: Modifier,
    showDownloadProgress: Boolean = true
) {
    val portrait = store.portrait(voice)
    // A new portrait file starts over from an empty state.
    val bitmap by key(portrait) {
        produceState<ImageBitmap?>(initialValue = null) {
            // With no portrait file, the bitmap stays null and the peach background remains.
            if (portrait != null) {
                value = withContext(Dispatchers.IO) {
                    // If the file cannot be decoded, decodeFile yields null, so the bitmap also
                    // stays null.
                    BitmapFactory.decodeFile(portrait.path)?.asImageBitmap()
                }
            }
        }
    }
    // The background switches to transparent only once a decoded image exists beneath it.
    Box(
        modifier.clip(CircleShape).background(if (bitmap == null) libraryPeach else Color.Transparent),
        contentAlignment = Alignment.Center
    ) {
        bitmap?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // When showDownloadProgress is false, the store is never asked for a status and no overlay
        // is drawn.
        val status = if (showDownloadProgress) store.preparationStatus(voice) else null
        if (status != null) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = .55f)),
                Alignment.Center
            ) {
                // The ring appears only while preparing; any other non-null status shows just the
                // text over the dim layer.
                if (store.isPreparing(voice)) {
                    CircularProgressIndicator(
                        progress = { store.preparationProgress(voice).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxSize(.86f),
                        color = Color(0xFFFF917B),
                        strokeWidth = 3.dp,
                        trackColor = Color.White.copy(alpha = .32f)
                    )
                }
                Text(
                    status,
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
