/*
 * Draws one buyable membership plan as a rounded, radio-style card on a store page. PlanCard
 * stacks the plan title, an optional struck-through original price, the current price and an
 * optional caption pill in a centred column, and puts a corner mark over the card when it is
 * selected. The caller supplies the selection state and the click handler and decides which card
 * among several is selected; the card itself keeps no state.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.member.MemberPackage

/**
 * Accent colour for the selected border and the start of the caption pill gradient.
 */
private val violet = Color(0xFF8508FF)
private val mutedWhite = Color(0xFFC8BAD5)

/**
 * The caller's modifier comes first in the chain, so its size and placement wrap the clip,
 * background and border; when enabled is false the card still draws but ignores taps.
 */
@Composable
private fun PlanCard(
    plan: MemberPackage,
    caption: String?,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: () -> Unit,
) {
    // The same shape is used for clip and border, so the 3 dp selected border follows the same 21
    // dp corners as the clipped gradient.
    val shape = RoundedCornerShape(21.dp)
    // selectable with Role.RadioButton exposes the card to accessibility as one option in a group;
    // onSelect runs on every enabled tap, even when the card is already selected.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Color(0xFF311B47), Color(0xFF382740))))
            .border(
                width = if (selected) 3.dp else 1.dp,
                color = if (selected) violet else Color(0xFF695776),
                shape = shape,
            )
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 119 dp minimum height keeps cards in a row at about the same height when titles or
        // captions differ, and Arrangement.Center centres shorter content vertically.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 119.dp)
                .padding(horizontal = 6.dp, vertical = 8.dp),
        ) {
            // With softWrap false the title breaks only at explicit line breaks, up to two lines,
            // and a line that is too long ends in an ellipsis instead of wrapping.
            Text(
                text = plan.title,
                color = Color.White,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                maxLines = 2,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 3.dp),
            )
            Spacer(Modifier.height(5.dp))
            // Struck-through original price, shown only when the plan has one
            plan.original?.let {
                Text(
                    text = "¥$it",
                    color = mutedWhite,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    textDecoration = TextDecoration.LineThrough,
                )
            }
            // The yen sign gets a 15 sp span inside the 25 sp bold text, so a price of "30" shows
            // a small ¥ before a large 30; the price is appended unchanged.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(fontSize = 15.sp)) { append("¥") }
                    append(plan.price)
                },
                color = Color.White,
                fontSize = 25.sp,
                lineHeight = 29.sp,
                fontWeight = FontWeight.Bold,
            )
            // A null caption also drops the spacer, so the column ends at the price.
            if (caption != null) {
                Spacer(Modifier.height(6.dp))
                // fillMaxWidth(0.88f) makes the pill 88% of the column's padded width, and
                // clipping before the background gives it fully rounded ends.
                Text(
                    text = caption,
                    color = Color.White,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth(0.88f)
                        .clip(CircleShape)
                        .background(Brush.horizontalGradient(listOf(violet, Color(0xFFAB00FF))))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                )
            }
        }
        // The mark sits in the Box rather than the Column, so it overlays the top-end corner
        // without moving the content.
        if (selected) {
            SelectionMark(selected = true, modifier = Modifier.align(Alignment.TopEnd).size(23.dp))
        }
    }
}
