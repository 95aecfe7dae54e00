/*
 * Renders the store page's membership benefits block with Compose: a centered title between two
 * stripe decorations, then a grid of round gradient badges with lavender captions. The columns
 * argument sets how many benefits share a row, and shortScreen only tightens spacing and badge
 * size.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val lavender = Color(0xFFC9A1EF)

// Membership benefits section: header framed by decorative stripes, then the benefit icons
// laid out in rows of `columns` items.
@Composable
private fun MembershipBenefits(columns: Int, shortScreen: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        BenefitStripes(top = false)
        Text("会员尊享以下特权", color = Color.White, fontSize = 18.sp, lineHeight = 23.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp))
        BenefitStripes(top = true)
    }
    // The gap below the header and between rows is 14 and 15 dp when shortScreen is true, and 20
    // dp otherwise.
    Spacer(Modifier.height(if (shortScreen) 14.dp else 20.dp))
    Column(verticalArrangement = Arrangement.spacedBy(if (shortScreen) 15.dp else 20.dp)) {
        // chunked throws unless columns is above zero, and the last row holds the remainder: 8
        // benefits with columns = 3 give rows of 3, 3 and 2.
        benefitIcons.chunked(columns).forEach { rowItems ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                rowItems.forEach { (label, icon) ->
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The badge is 47 dp on short screens and 52 dp otherwise, with the 30 dp
                        // icon centered in it.
                        Box(
                            modifier = Modifier
                                .size(if (shortScreen) 47.dp else 52.dp)
                                .background(Brush.verticalGradient(listOf(Color(0xFFD5C2F2), Color(0xFFC58DF4))), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // The content description is null because the caption below already
                            // names the benefit.
                            Image(painterResource(icon), null, modifier = Modifier.size(30.dp))
                        }
                        Spacer(Modifier.height(9.dp))
                        Text(label, color = lavender, fontSize = 13.sp, lineHeight = 17.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}
