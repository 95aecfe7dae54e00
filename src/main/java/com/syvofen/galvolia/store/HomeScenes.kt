/*
 * Renders two equal-width tappable scene cards side by side, one for chat and one for game, and
 * passes the tapped card's label string to choose. One loop builds both cards, and the label
 * selects each card's gradient, text colour, subtitle and illustration. Each card layers a
 * gradient panel, a checkered strip along its bottom, a text column and a corner illustration that
 * overhangs the panel's top edge.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.R

@Composable
fun HomeScenes(choose: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        listOf("聊天", "游戏").forEach { name ->
            val chat = name == "聊天"
            val brush = Brush.linearGradient(if (chat) listOf(Color(0xFFFFDAAA), Color(0xFFFFF1E5)) else listOf(Color(0xFF91DDEF), Color(0xFFDEF5FF)))
            val txt = if (chat) Color(0xFF403038) else Color(0xFF253D50)
            // weight(1f) splits the row evenly after the 10dp gap. The click area covers the whole
            // card, overhanging image included, and passes the raw label rather than the displayed
            // title.
            BoxWithConstraints(Modifier.weight(1f).clickable(role = Role.Button) { choose(name) }) {
                // The 9dp top padding lowers the panel, so the image aligned to the outer box's
                // top sticks out above the panel by up to 9dp.
                Box(Modifier.fillMaxWidth().padding(top = 9.dp).clip(RoundedCornerShape(16.dp))
                    .background(brush = brush)) {
                    Canvas(modifier = Modifier.align(Alignment.BottomCenter)
                        .fillMaxWidth().height(26.dp)) {
                        val h2 = 13.dp.toPx()
                        // checkered strip along the bottom edge
                        for (row in 0..1) for (i in row..(size.width / h2).toInt() step 2) {
                            // Row 0 starts at column 0 and row 1 at column 1, each stepping by 2,
                            // which alternates the squares. For example, a 130px canvas with 13px
                            // squares fills columns 0,2,…,10 on top and 1,3,…,9 below.
                            drawRect(Color.White.copy(alpha = if (row == 0) .12f else .32f), topLeft = Offset(i * h2, row * h2), size = Size(h2, h2))
                        }
                    }
                    Column(Modifier.heightIn(min = 116.dp).padding(12.dp), verticalArrangement = Arrangement.Center) {
                        Text("${name}变声", color = txt, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text(if (chat) "自然声线" else "组队开麦", color = txt, fontSize = 12.sp); Spacer(Modifier.height(12.dp))
                        // The background comes before the padding, so the white pill wraps the
                        // padded text.
                        Text("GO ›", color = txt, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(Color.White, CircleShape).padding(horizontal = 10.dp, vertical = 2.dp), lineHeight = 18.sp)
                    }
                }
                // The image is 43% of the card width, capped at 83dp. A 160dp card gives 68.8dp,
                // while a 200dp card is capped at 83dp.
                Image(painterResource(if (chat) R.drawable.scene_chat else R.drawable.scene_game),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopEnd).padding(end = 1.dp)
                        .size(minOf(maxWidth * .43f, 83.dp)))
            }
        }
    }
}
