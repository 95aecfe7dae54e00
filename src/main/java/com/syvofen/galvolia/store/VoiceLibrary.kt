/*
 * Draws a voice picker: a title bar with a static waveform, a scrollable row of category tabs, and
 * a grid of voice cards four to a row, plus a full-width gradient action button and a close icon
 * button. The composables keep no state of their own. The caller supplies the already filtered
 * voice list, the current filter string and the focused voice, and gets taps back through
 * callbacks. The store supplies the full catalog, its loading flag, the per-voice canPick check
 * and the reload action.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Public top colour of the library's background gradient.
 */
val libraryPeach = Color(0xFFFFE3D8)
/**
 * Highlight colour for the selected tab underline, the focused card's ring and its name text.
 */
private val accent = Color(0xFFDB533C)
private val ink = Color(0xFF342932)
internal val subdued = Color(0xFF766D74)

@Composable
fun VoiceLibrary(
    store: VoiceStoreModel,
    voices: List<StoreVoice>,
    filter: String,
    focus: StoreVoice?,
    onFilter: (String) -> Unit,
    pick: (StoreVoice) -> Unit,
) {
    // The top and side padding sits outside the gradient, so the peach fill reaches the screen
    // edges.
    Column(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(libraryPeach, Color(0xFFF8F7FA)))).padding(start = 20.dp, top = 10.dp, end = 20.dp)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("AI 变声", Modifier.weight(1f), color = ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Canvas(Modifier.size(78.dp, 38.dp)) {
                // Fixed bar heights as fractions of the canvas height, so the waveform never
                // reacts to audio.
                val amplitudes = listOf(0.12f, 0.30f, 0.54f, 0.25f, 0.76f, 0.98f, 0.46f, 0.66f, 0.32f, 0.15f)
                amplitudes.forEachIndexed { i, value ->
                    val x = (i + 0.5f) * size.width / amplitudes.size
                    // Each bar is centred vertically. For example, 0.98 runs from 0.01 to 0.99 of
                    // the height. Bar i sits at the centre of its tenth of the width, so bar 0 is
                    // at 0.05 of the width.
                    drawLine(Color(0xFFEC9B87).copy(alpha = 0.62f), Offset(x, size.height * (0.5f - value / 2f)), Offset(x, size.height * (0.5f + value / 2f)), 4.dp.toPx(), cap = StrokeCap.Round)
                }
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Tabs come from the whole catalog, not from the filtered voices, so every category
            // stays visible whatever is selected. The all-voices label always comes first, and
            // distinct() drops repeated categories.
            listOf("全部") .plus(store.catalog.voices.map { it.category }.distinct()).forEach { category ->
                val selected = category == filter
                Box(Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp).selectable(selected, role = Role.Tab) { onFilter(category) }, contentAlignment = Alignment.Center) {
                    Text(text = category, modifier = Modifier.padding(horizontal = 5.dp, vertical = 9.dp), color = if (selected) ink else subdued, fontSize = 15.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                    // A short rounded bar under the selected tab, drawn inside the tab's 48dp
                    // touch box.
                    if (selected) Spacer(Modifier.align(Alignment.BottomCenter).padding(bottom = 5.dp).size(18.dp, 3.dp).background(accent, CircleShape))
                }
            }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("选择音色模型", Modifier.weight(1f), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The count is the size of the filtered list, not of the catalog.
                Text("${voices.size} 款", color = subdued, fontSize = 12.sp)
            }
            // The reload button shows only when the catalog is empty and no load is running, so it
            // cannot start a second load.
            if (store.catalog.voices.isEmpty() && !store.loadingCatalog) TextButton(onClick = store::loadCatalog, content = VoiceLibrarySlots.reloadVoicesLabel)
            // The list is split into rows of four. For example, 10 voices give rows of 4, 4 and 2.
            voices.chunked(4).forEach { rowVoices ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    rowVoices.forEach { voice ->
                        val selected = voice == focus
                        val locked = !store.canPick(voice)
                        // The clip comes before selectable, so the press ripple keeps the 14dp
                        // rounded corners.
                        Column(Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).selectable(selected, enabled = !locked, role = Role.Button) { pick(voice) }.padding(vertical = 5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(Modifier.widthIn(max = 76.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // The border is added before padding(4.dp), so the ring lies 4dp
                                // outside the portrait content and appears only on the focused
                                // voice.
                                VoicePortrait(voice, store, Modifier.widthIn(max = 67.dp).fillMaxWidth().aspectRatio(1f).then(if (selected) Modifier.border(2.dp, accent, CircleShape) else Modifier).padding(4.dp))
                                if (locked) Text("会员", Modifier.align(Alignment.TopEnd).background(Color(0xFFFFDF9C), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomEnd = 8.dp, bottomStart = 2.dp)).padding(horizontal = 5.dp, vertical = 1.dp), color = Color(0xFF594548), fontSize = 10.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp)
                            }
                            Spacer(Modifier.height(5.dp))
                            Text(voice.name, color = if (selected) accent else ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(voice.tone, color = subdued, fontSize = 11.sp, lineHeight = 16.sp)
                        }
                    }
                    // Fills a short last row with empty weighted spacers, so its cards keep a
                    // quarter of the width. For example, a row of 2 gets 2 spacers.
                    repeat(4 - rowVoices.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
fun LibraryAction(label: String, enabled: Boolean, click: () -> Unit) {
    Box(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 20.dp, vertical = 10.dp)) {
        // The clip comes before background and clickable, so both the gradient and the ripple stay
        // inside the pill shape. The enabled flag only gates the click and does not change how the
        // button is drawn.
        Box(Modifier.fillMaxWidth().heightIn(min = 50.dp).clip(CircleShape).background(Brush.horizontalGradient(listOf(Color(0xFFE96443), Color(0xFFCE4439)))).clickable(enabled = enabled, role = Role.Button, onClick = click).padding(10.dp), contentAlignment = Alignment.Center) {
            Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * An icon button that only calls onClose. The close icon carries the content description for
 * accessibility.
 */
@Composable
fun CloseVoiceDialog(onClose: () -> Unit) { IconButton(onClose, content = VoiceLibrarySlots.closeIcon) }
