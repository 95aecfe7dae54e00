/*
 * Shows a timed splash screen and calls onFinished once a single 0-to-1 progress animation has run
 * to the end. That one Animatable drives every moving part: the orbit radius of the portraits and
 * label bubbles, the spin of the gradient ring and the music notes, and the fill of the bottom
 * bar. All positions are fractions of the space measured by BoxWithConstraints, so the layout
 * scales with the screen. Portraits take voices from store.catalog.voices in order, and a drawable
 * fills in when the catalog has fewer voices than slots.
 */
package com.syvofen.galvolia.store

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.R
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun StoreSplash(store: VoiceStoreModel, onFinished: () -> Unit) {
    // remember keeps the same Animatable across recompositions, so the animation is not restarted.
    // progress.value is only read inside graphicsLayer blocks, so each frame only redraws layers
    // and does not recompose.
    val progress = remember { Animatable(0f) }
    // rememberUpdatedState lets the effect call the latest onFinished, even if the caller passes a
    // new lambda during the 2450 ms run, without restarting the effect.
    val finish by rememberUpdatedState(onFinished)
    // Keyed on Unit, the effect runs once per entry into composition. If the splash leaves
    // composition early, the coroutine is cancelled and finish is never called.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, animationSpec = tween(durationMillis = 2450, easing = LinearEasing))
        finish()
    }
    val highlight = Color(0xFF55EAFA)
    val accent = Color(0xFFFD92DD)
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFFFAF2FF), Color(0xFFFFF8FB), Color(0xFFEFFBF6), Color.White))).safeDrawingPadding()
    ) {
        // iconSize is the smallest of half the width, 29% of the height and 228 dp. For example,
        // on 360x640 dp the candidates are 180, 185.6 and 228, so it is 180 dp, and glowSize is
        // 318.6 dp.
        val iconSize = minOf(maxWidth * 0.50f, maxHeight * 0.29f, 228.dp)
        val glowSize = iconSize * 1.77f
        val popCenterY = maxHeight * 0.38f
        // The glow box's top is offset by half its size so that its center sits at 38% of the
        // height. With a height of 640 dp, that is 243.2 − 159.3 = 83.9 dp.
        Box(Modifier.align(Alignment.TopCenter).offset(y = popCenterY - glowSize / 2f).size(glowSize), contentAlignment = Alignment.Center) {
            Spacer(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(accent.copy(alpha = 0.48f), accent.copy(alpha = 0.15f), Color.Transparent))))
            // Slots around the icon: some show a label bubble, the rest show voice portraits in catalog order.
            var voiceIndex = 0
            // Angles are in degrees clockwise from the right, because positive translationY points
            // down. Slots 2, 4 and 10 hold labels, and the other eight take voices 0 to 7.
            listOf(-113, -78, -48, -19, 15, 46, 76, 109, 140, 170, 206).forEachIndexed { index, degrees ->
                val radians = Math.toRadians(degrees.toDouble())
                val orbit = Modifier.graphicsLayer {
                    // The radius grows from 0.64 to 0.73 of iconSize over the animation, for
                    // example 115.2 to 131.4 dp at a 180 dp icon. It is measured from the box
                    // center because contentAlignment is Center, and the 0.97 factor squashes the
                    // vertical axis slightly.
                    val radius = iconSize.toPx() * (progress.value * 0.09f + 0.64f)
                    translationX = (cos(radians) * radius).toFloat()
                    translationY = (sin(radians) * radius * 0.97).toFloat()
                    rotationZ = if (index % 2 == 0) 10f else -12f
                    alpha = 0.70f
                }
                val label = when (index) {
                    2 -> "精选音色"
                    4 -> "百变声线"
                    10 -> "聊天变声"
                    else -> null
                }
                if (label != null) {
                    // chunked(2) splits each four-character label into two stacked lines of two
                    // characters.
                    Text(
                        label.chunked(2).joinToString("\n"),
                        orbit.background(Color(0xFFFFBADB), RoundedCornerShape(6.dp)).padding(horizontal = 4.dp, vertical = 3.dp),
                        color = Color(0xFF6E385D), fontSize = 9.sp, fontWeight = FontWeight.Bold, lineHeight = 10.sp
                    )
                } else {
                    // voiceIndex advances only in portrait slots, and the post-increment hands
                    // voice 0 to the first one. getOrNull yields null once the catalog runs out.
                    val voice = store.catalog.voices.getOrNull(voiceIndex++)
                    // Slots 0, 3, 6 and 9 get portraits at 0.16 of iconSize, and the rest get
                    // 0.13.
                    val portraitModifier = orbit.size(iconSize * (if (index % 3 == 0) 0.16f else 0.13f))
                    if (voice != null) {
                        VoicePortrait(voice, store, portraitModifier)
                    } else {
                        Image(painterResource(R.drawable.store_voice), null, portraitModifier.clip(CircleShape))
                    }
                }
            }
            // The icon is drawn after the orbiting items, so it paints over any of them that
            // overlap it.
            Box(Modifier.size(iconSize).clip(CircleShape).background(Color.White), contentAlignment = Alignment.Center) {
                // The sweep ring turns 225° over the run. The 0.91 disc drawn next covers its
                // center, which leaves only a thin rotating band visible.
                Spacer(Modifier.fillMaxSize(0.971f).graphicsLayer { rotationZ = progress.value * 225f }.background(Brush.sweepGradient(listOf(highlight, Color(0xFF999BFF), accent, Color.White, highlight)), CircleShape))
                Spacer(Modifier.fillMaxSize(0.91f).background(Brush.radialGradient(listOf(Color(0xFFD6CAFF), Color(0xFFABA3F6), Color(0xFF9FCDF8))), CircleShape))
                listOf("♪", "♫").forEachIndexed { index, symbol ->
                    Text(symbol, Modifier.graphicsLayer {
                        // The two notes start 170° apart, at −42° and 128°, and travel 225° along
                        // with the ring at a radius of 0.385 iconSize. Their tilt follows the sine
                        // of the same phase, within ±15°.
                        val notePhase = Math.toRadians(index * 170 - 42.0 + progress.value * 225f)
                        translationX = (cos(notePhase) * iconSize.toPx() * 0.385).toFloat()
                        translationY = (sin(notePhase) * iconSize.toPx() * 0.385).toFloat()
                        rotationZ = (15.0 * sin(notePhase)).toFloat()
                    }, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                // The microphone image is drawn last, so it sits on top of the ring and the notes.
                Image(painterResource(R.drawable.splash_microphone), null, Modifier.fillMaxSize(0.72f))
            }
        }
        Text("趣味变声，随心切换", Modifier.align(Alignment.TopCenter).offset(y = maxHeight * 0.65f - 16.dp), color = Color(0xFF362631), fontSize = 25.sp, fontWeight = FontWeight.Black)
        Box(Modifier.align(Alignment.TopCenter).offset(y = maxHeight * 0.815f).fillMaxWidth(0.81f).height(8.dp).clip(CircleShape).background(Color(0xFFEAE9ED)), contentAlignment = Alignment.TopStart) {
            // The fill scales from the left edge, because the transformOrigin x is 0, so at a
            // progress of 0.5 it covers half of the 81%-wide track. Scaling instead of changing
            // the width avoids a relayout on every frame.
            Spacer(Modifier.fillMaxSize().graphicsLayer { transformOrigin = TransformOrigin(0f, 0.5f); scaleX = progress.value }.background(Color(0xFFFF3478), CircleShape))
        }
        // The app icon and name are pinned near the bottom, at 92% of the height minus 12 dp.
        Row(Modifier.align(Alignment.TopCenter).offset(y = maxHeight * 0.92f - 12.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.mipmap.icon_launcher), null, Modifier.size(26.dp).clip(RoundedCornerShape(6.dp)))
            Text("MicMask", color = Color(0xFF473942), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
