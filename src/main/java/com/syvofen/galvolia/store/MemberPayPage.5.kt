/*
 * Builds pieces of the membership purchase page in Compose: a pill-shaped ticker that scrolls one
 * line of generated purchase entries, a gradient badge, and a helper that turns a package's
 * original and current prices into a savings label. The ticker builds its text once per
 * composition and reuses it on recomposition.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.member.MemberPackage
import java.math.BigDecimal

/**
 * Shared accent color, used here for the ticker's caption.
 */
private val lavender = Color(0xFFC9A1EF)

@Composable
private fun PurchaseTicker() {
    // remember keeps the random ids fixed while the composable stays in composition, so
    // recomposition doesn't reshuffle them; they are only regenerated if the ticker leaves
    // composition and comes back.
    val text = remember {
        buildAnnotatedString {
            MemberPlan.entries.forEachIndexed { index, m ->
                if (index > 0) {
                    // Full-width spaces go between entries only, so the text never starts with a
                    // gap.
                    append("　　　　　")
                }
                // Random masked buyer id, e.g. "3fa0********9c1d"
                val hex = List(8) { "0123456789abcdef".random() }.joinToString("")
                append(hex.take(4) + "********" + hex.takeLast(4) + " ")
                // The minutes grow with position: the first plan shows 5, the second 10, the third
                // 15.
                append("${(index + 1) * 5} 分钟前购买了 ")
                withStyle(SpanStyle(color = Color(0xFFFFD744), fontWeight = FontWeight.Bold)) { append(m.title) }
            }
        }
    }

    // Modifier order matters: the outer 20dp padding sits outside the clip as a margin, while the
    // 14dp padding after the background insets the content inside the pill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clip(CircleShape)
            .background(brush = Brush.horizontalGradient(colors = listOf(Color(0xFF401460), Color(0xFF2A173B))))
            .heightIn(min = 41.dp)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = Color.White
        )
        Text(
            "购买动态",
            color = lavender,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
        // weight(1f) gives this text only the width left over, and maxLines = 1 keeps it on one
        // line, so basicMarquee scrolls it horizontally and keeps looping.
        Text(
            text,
            modifier = Modifier
                .weight(1f)
                .basicMarquee(iterations = Int.MAX_VALUE, velocity = 40.dp),
            color = Color.White,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            maxLines = 1
        )
    }
}

@Composable
private fun SelectionBadge() {
    // clip comes before background so the gradient fills the pill shape.
    Text(
        "82%用户选择",
        modifier = Modifier
            .clip(CircleShape)
            .background(brush = Brush.horizontalGradient(colors = listOf(Color(0xFFD600FF), Color(0xFFFF008B))))
            .padding(horizontal = 6.dp, vertical = 5.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 14.sp
    )
}

/**
 * Returns null when original is null or unparsable, when price is unparsable, or when there is no
 * positive saving. The early return works because let is inline.
 */
private fun savingsLabel(plan: MemberPackage): String? = plan.original?.toBigDecimalOrNull()?.let { orig ->
    val price = plan.price.toBigDecimalOrNull() ?: return null
    val saving = orig - price
    if (saving.signum() <= 0) return null
    "立省 ¥${saving.stripTrailingZeros().toPlainString()}"
}
