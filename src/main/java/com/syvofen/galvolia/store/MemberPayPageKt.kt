/*
 * Draws the header banner of the membership payment page, and routes a chosen package either to a
 * checkout purchase or to plan selection. MembershipHero stacks a gem illustration, faded on all
 * four edges by alpha masks, beneath a back button, a title and a subtitle. The compact and
 * shortScreen flags shrink the art, the text and the spacing. purchaseOrSelect reads the payment
 * method from the shared MutableState only when it is called, so the purchase uses whatever method
 * is selected at that moment.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.R
import com.syvofen.galvolia.member.MemberCheckoutModel
import com.syvofen.galvolia.member.MemberPackage

// Buys the package through the checkout model when there is one, otherwise selects its plan.
private fun purchaseOrSelect(model: MemberCheckoutModel?, mp: MemberPackage, onPurchased: (MemberPackage) -> Unit, onSelected: (MemberPlan) -> Unit, method: androidx.compose.runtime.MutableState<PaymentMethod>) {
    val checkout = model
    // With a null model no payment is made, and the package id must match a MemberPlan name for
    // valueOf to resolve it.
    if (checkout != null) checkout.purchase(mp.id, method.value, onPurchased) else onSelected(MemberPlan.valueOf(mp.id))
}

/**
 * Header banner whose height is at least 127dp, or 119dp when shortScreen is set; taller content
 * may grow it past that minimum. Tapping the chevron calls onBack.
 */
@Composable
private fun MembershipHero(
    lifetime: Boolean,
    compact: Boolean,
    shortScreen: Boolean,
    onBack: () -> Unit
) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = if (shortScreen) MemberBannerMinHeightShort else MemberBannerMinHeight),
        contentAlignment = Alignment.TopStart
    ) {
        // In compact mode the art narrows from 144dp to 110dp and drops to 62% alpha, so it sits
        // behind the text more quietly.
        Image(
            painterResource(R.drawable.pay_gem),
            null,
            Modifier
                .align(Alignment.TopEnd)
                .padding(end = 8.dp)
                .size(width = if (compact) 110.dp else 144.dp, height = MemberHeroIllustrationHeight)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The content must be drawn before the masks, because DstIn keeps only the
                    // already-drawn pixels, scaled by the gradient's alpha.
                    drawContent()
                    // Fades the left 9% and right 10% of the width to transparent. For example, a
                    // pixel 4.5% in from the left keeps about half its alpha.
                    drawRect(
                        Brush.horizontalGradient(
                            0f to Color.Transparent,
                            0.09f to Color.Black,
                            0.90f to Color.Black,
                            1f to Color.Transparent
                        ),
                        blendMode = BlendMode.DstIn
                    )
                    // A second mask fades the top 10% and bottom 18%. Its alpha multiplies with
                    // the horizontal mask, so the corners fade under both.
                    drawRect(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.10f to Color.Black,
                            0.82f to Color.Black,
                            1f to Color.Transparent
                        ),
                        blendMode = BlendMode.DstIn
                    )
                },
            contentScale = ContentScale.Fit,
            alpha = if (compact) 0.62f else 1f
        )

        // Box draws children in order, so this column lies over the illustration.
        Column(
            Modifier.padding(
                start = 20.dp,
                end = 4.dp,
                bottom = if (shortScreen) 10.dp else 14.dp
            )
        ) {
            // Shifting the 44dp touch target 14dp left brings the chevron closer to the 20dp text
            // inset without shrinking the tappable area.
            IconButton(onClick = onBack, modifier = Modifier.offset(x = (-14).dp).size(44.dp)) {
                Icon(
                    Icons.Rounded.ChevronLeft,
                    null,
                    tint = Color.White.copy(alpha = 0.72f),
                    modifier = Modifier.size(34.dp)
                )
            }
            // The title text depends on whether the user already holds lifetime membership.
            Text(
                if (lifetime) "\u6211\u7684\u7ec8\u8eab\u4f1a\u5458\u6743\u76ca" else "\u89e3\u9501\u4f1a\u5458\u4e13\u5c5e\u6743\u76ca",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = if (compact) 22.sp else 24.sp,
                lineHeight = 30.sp
            )
            Spacer(Modifier.height(5.dp))
            Text(
                "\u5b9e\u65f6\u53d8\u58f0\uff0c\u4f60\u7684\u58f0\u97f3\u4f60\u505a\u4e3b",
                color = Color.White,
                fontSize = 14.sp,
                lineHeight = 19.sp
            )
        }
    }
}

private val MemberBannerMinHeight = 127.dp

private val MemberBannerMinHeightShort = 119.dp

/**
 * This height is 5dp less than the normal banner minimum, so the illustration fits inside the
 * banner without stretching it.
 */
private val MemberHeroIllustrationHeight = 122.dp
