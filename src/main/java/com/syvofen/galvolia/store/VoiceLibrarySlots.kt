/*
 * Supplies two fixed composables for the voice library: a text label for a button's RowScope
 * content, and a 20 dp Close icon tinted with subdued. Each is created once and reused across
 * recompositions.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the voice library.
internal object VoiceLibrarySlots {
    internal val reloadVoicesLabel: @Composable RowScope.() -> Unit = {
        Text("重新加载音色")
    }

    internal val closeIcon = composableLambdaInstance(
        key = -1460615462,
        tracked = false,
    ) @Composable {
        // Icons.Default.Close is the Material filled close vector, and the explicit 20 dp size
        // overrides the icon's default size.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "\u5173\u95ED",
            modifier = Modifier.size(20.dp),
            tint = subdued,
        )
    } as @Composable () -> Unit
}
