/*
 * Keeps one shared composable that draws the profile_copy drawable as a 16 dp image, so the
 * profile header reuses a single lambda instance instead of allocating one per recomposition.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.syvofen.galvolia.R

// Shared composable lambdas used by the profile header.
internal object ProfileHeaderSlots {
    internal val copyIcon = composableLambdaInstance(
        key = -93658717,
        tracked = false,
    ) @Composable {
        // The content description is the text that accessibility services read for this image.
        Image(
            painter = painterResource(R.drawable.profile_copy),
            contentDescription = "\u590D\u5236\u8BBE\u5907\u53F7",
            modifier = Modifier.size(16.dp),
        )
    } as @Composable () -> Unit
}
