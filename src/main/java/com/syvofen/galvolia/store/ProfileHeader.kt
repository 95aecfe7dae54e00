/*
 * Renders the top of the profile screen. It draws a cover image, then a white rounded panel that
 * overlaps the cover's bottom edge, holding the avatar, the name, the device number with a copy
 * button, and a dark membership card. ProfileHeader reads membership, deviceNumber and
 * validThrough from the VoiceStoreModel it is given, and passes that model and onPay down to
 * MembershipCard. Nothing is stored here: every label is recomputed from the model on each
 * recomposition, and the card's button only invokes onPay.
 */
package com.syvofen.galvolia.store

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.R
import java.time.LocalDate

/**
 * Pill badge with a medal icon, swept by a periodic highlight; ProfileHeader shows it only while
 * membership is Active.
 */
@Composable
private fun SuperMemberBadge() {
    val transition = rememberInfiniteTransition(label = "会员徽章")
    // Each cycle waits 2500 ms and then sweeps for 950 ms, restarting from the left. With a width
    // of 100 px, x runs from -40 to 150, so the band starts and ends fully outside the badge.
    val shimmer by transition.animateFloat(
        initialValue = -0.4f, targetValue = 1.5f,
        animationSpec = infiniteRepeatable(
            tween(durationMillis = 950, delayMillis = 2500, easing = LinearEasing)
        ),
        label = "流光"
    )
    Box(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .drawWithContent {
                // Content is drawn first so the translucent white band is painted over both the
                // pill and the medal.
                drawContent()
                val x = size.width * shimmer
                // The band slants from x at the top toward x plus 0.8 times the height. This gives
                // a diagonal streak rather than a vertical one.
                drawRect(Brush.linearGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = .62f), Color.Transparent),
                    Offset(x, 0f),
                    Offset(x + size.height * .8f, size.height * .28f)
                ))
            }
    ) {
        // The pill starts 10 dp in and its text is padded a further 17 dp, so the text begins at
        // 27 dp. That clears the 25 dp medal drawn over the pill's left end.
        Text("超级会员", Modifier.align(Alignment.CenterStart).padding(start = 10.dp)
            .background(Brush.horizontalGradient(listOf(Color(0xFFEF8623), Color(0xFFCD3212))), CircleShape)
            .border(1.dp, Color(0xFFFFDA84), CircleShape)
            .padding(start = 17.dp, end = 6.dp, top = 2.dp, bottom = 2.dp), Color(0xFFFFF4C7), fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp)
        Image(painterResource(R.drawable.profile_medal), null,
            Modifier.align(Alignment.CenterStart).size(25.dp))
    }
}

@Composable
fun ProfileHeader(store: VoiceStoreModel, onPay: () -> Unit) {
    val context = LocalContext.current
    val active = store.membership == Membership.Active
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The cover is one third of the available width, so a 360 dp screen gets a 120 dp cover.
        val coverHeight = maxWidth / 3f
        Image(
            painterResource(R.drawable.profile_cover), null,
            Modifier.fillMaxWidth().height(coverHeight),
            contentScale = ContentScale.Fit
        )
        // The panel box starts 9 dp above the cover's bottom, and its white background is pushed
        // down by those same 9 dp. The background therefore begins exactly at the cover's edge,
        // while the 90 dp avatar rises 9 dp onto the cover.
        Box(Modifier.padding(start = 12.dp, end = 12.dp, top = coverHeight - 9.dp)) {
            // matchParentSize sizes the background to the Column without taking part in measuring
            // the box.
            Spacer(
                Modifier.matchParentSize()
                    .padding(top = 9.dp)
                    .background(Color.White, RoundedCornerShape(20.dp))
            )
            Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 12.dp)) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 3.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                    Image(painterResource(R.drawable.profile_avatar), "头像",
                        Modifier.size(90.dp).clip(CircleShape).border(4.dp, Color.White, CircleShape),
                        contentScale = ContentScale.Crop
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // FlowRow lets the badge wrap below the name when the row is too narrow.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                            Text("变声达人", color = Color(0xFF322D35), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            if (active) SuperMemberBadge()
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) keeps the copy button at the right edge, and long device
                            // numbers wrap instead of pushing it off.
                            Text("设备号：${store.deviceNumber}", Modifier.weight(1f), Color(0xFF6F6974), fontSize = 12.sp, lineHeight = 16.sp)
                            // The copy button puts the current deviceNumber on the system
                            // clipboard as plain text, then shows a short toast as confirmation.
                            IconButton(
                                onClick = {
                                    context.getSystemService(ClipboardManager::class.java)
                                        .setPrimaryClip(ClipData.newPlainText("设备号", store.deviceNumber))
                                    Toast.makeText(context, "设备号已复制", Toast.LENGTH_SHORT).show()
                                },
                                Modifier.size(width = 32.dp, height = 24.dp),
                                content = ProfileHeaderSlots.copyIcon,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                MembershipCard(store, onPay)
            }
        }
    }
}

/**
 * Membership has three outcomes: Active, Expired, and any other value, which is treated as never
 * upgraded.
 */
@Composable
private fun MembershipCard(model: VoiceStoreModel, onPay: () -> Unit) {
    val active = model.membership == Membership.Active
    val expired = model.membership == Membership.Expired
    val gold = Color(0xFFF7D69A)
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF252221), Color(0xFF393534), Color(0xFF241F20))))
    ) {
        // 右下角的同心圆装饰
        Canvas(Modifier.matchParentSize()) {
            // Draws eight hairline rings with radii 33, 37 up to 61 dp. They are centred at 79% of
            // the width and 115% of the height, below the card, so only their upper arcs show and
            // the card's clip trims the rest.
            repeat(8) { index ->
                drawCircle(
                    color = gold.copy(alpha = .085f),
                    radius = (33 + index * 4).dp.toPx(), center = Offset(size.width * .79f, size.height * 1.15f),
                    style = Stroke(width = .5.dp.toPx())
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(end = 6.dp)) {
                Text(
                    if (active) "超级会员" else if (expired) "会员已到期" else "升级超级会员",
                    color = gold, fontSize = 17.sp, fontWeight = FontWeight.Bold
                )
                // LocalDate.MAX marks a lifetime membership. An active membership with a null
                // validThrough falls back to a generic opened message instead of a date.
                Text(
                    when { active && model.validThrough == LocalDate.MAX -> "终身有效"; active -> model.validThrough?.let { "有效期至 $it" } ?: "会员已开通"; expired -> "续费后可继续使用会员音色"; else -> "解锁会员音色与实时变声" },
                    color = Color(0xFFD5C4AA), fontSize = 12.sp, lineHeight = 17.sp
                )
            }
            // The 44 dp minimum height gives a touch target taller than the visible pill. The
            // circle clip keeps the click ripple inside that shape.
            Box(Modifier.heightIn(min = 44.dp).clip(CircleShape).clickable(onClick = onPay), contentAlignment = Alignment.Center) {
                // The label shows view-benefits for lifetime members and upgrade when neither
                // active nor expired. Both expired and date-limited active members get renew.
                // Every case calls the same onPay.
                Text(
                    when { active && model.validThrough == LocalDate.MAX -> "查看权益 ›"; !active && !expired -> "立即升级 ›"; else -> "立即续费 ›"},
                    Modifier.background(Brush.horizontalGradient(listOf(Color(0xFFFFE6B5), gold)), CircleShape)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    Color(0xFF64441E), fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
