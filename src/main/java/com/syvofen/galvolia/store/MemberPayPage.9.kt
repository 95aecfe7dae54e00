/*
 * Draws the bottom of the membership payment page: a set of payment-method choices, a pill-shaped
 * pay button showing the price, and the agreement line below it. The caller owns the selection:
 * the current method comes in, and taps are reported back through onMethodChange. The enabled flag
 * controls three things together: whether the options and the button take input, which button
 * gradient is used, and whether the shine animation exists at all.
 */
package com.syvofen.galvolia.store

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.member.MemberPackage
import com.syvofen.galvolia.member.PaymentMethod

/**
 * Colour for the struck-through original price, so it reads as secondary against the white button
 * text.
 */
private val mutedWhite = Color(0xFFC8BAD5)

@Composable
private fun PaymentFooter(
    mp: MemberPackage,
    method: PaymentMethod,
    enabled: Boolean,
    demo: Boolean,
    stacked: Boolean,
    onMethodChange: (PaymentMethod) -> Unit,
    onPay: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 5.dp, end = 14.dp, bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Stacked lays the options out as full-width rows one above another. Otherwise they share
        // one row, and weight(1f) gives each option an equal width.
        if (stacked) {
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // One option is drawn for each enum constant, in declaration order. An option is
                // selected only when it equals the method passed in, so the highlight changes only
                // after the caller passes the new method back.
                PaymentMethod.entries.forEach { item ->
                    PaymentOption(item, item == method, enabled, Modifier.fillMaxWidth()) {
                        onMethodChange(item)
                    }
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PaymentMethod.entries.forEach { item ->
                    PaymentOption(item, item == method, enabled, Modifier.weight(1f)) {
                        onMethodChange(item)
                    }
                }
            }
        }

        Spacer(Modifier.height(19.dp))
        // The shine sweep across the pay button only runs while paying is enabled.
        val transition =
            if (enabled) rememberInfiniteTransition(label = "支付按钮") else null
        // The shine position goes from -0.4 to 1.5 of the button width. For a 300px button, shineX
        // moves from -120 to 450, and the band reaches 66px (0.22 × width) past it. The band
        // therefore starts fully off the left edge and ends past the right edge. Each cycle waits
        // 1700ms and then sweeps for 1450ms, so it repeats every 3150ms.
        val scanPosition = transition?.animateFloat(
            initialValue = -0.4f,
            targetValue = 1.5f,
            animationSpec = infiniteRepeatable(tween(1450, 1700, LinearEasing)),
            label = "扫光",
        )
        // The clip comes before the background, the shine and the click ripple, so all three stay
        // inside the pill shape. The padding comes last, so it insets only the text and leaves the
        // tappable area at full size.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(CircleShape)
                .background(
                    Brush.horizontalGradient(
                        if (enabled) {
                            listOf(Color(0xFF7907FF), Color(0xFFAE00FA))
                        } else {
                            listOf(Color(0xFF52317B), Color(0xFF70408A))
                        },
                    ),
                )
                .drawBehind {
                    // The state is read inside the draw lambda, so each animation frame only
                    // redraws the button and does not recompose it. When the button is disabled,
                    // scanPosition is null and nothing extra is drawn.
                    scanPosition?.value?.let { progress ->
                        val shineX = size.width * progress
                        drawRect(
                            Brush.linearGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.White.copy(alpha = 0.80f),
                                    Color.Transparent,
                                ),
                                Offset(shineX, 0f),
                                Offset(shineX + size.width * 0.22f, size.height * 0.55f),
                            ),
                        )
                    }
                }
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onPay,
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = buildAnnotatedString {
                    append("开通享特权  ¥${mp.price}")
                    // When original is null, only the current price is shown. Otherwise it is
                    // added after three spaces, smaller and struck through.
                    mp.original?.let { original ->
                        append("   ")
                        withStyle(
                            SpanStyle(
                                color = mutedWhite,
                                fontSize = 11.sp,
                                textDecoration = TextDecoration.LineThrough,
                            ),
                        ) {
                            append("¥$original")
                        }
                    }
                },
                color = Color.White,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The demo flag is passed through unchanged and is not used anywhere else in this footer.
        MembershipAgreement(demo)
    }
}
