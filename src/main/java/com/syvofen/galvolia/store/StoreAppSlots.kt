/*
 * Collects the constant labels and images that the store screens place into buttons, icon slots
 * and a dialog, each held once for the life of the process. Most entries are RowScope content for
 * text buttons. One is a title, one is the back image at 24 dp, and one is a complete cancel
 * button whose click empties SharedIn.uris. Only that button touches shared state; the rest draw
 * fixed content and read nothing.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.syvofen.galvolia.R
import com.syvofen.galvolia.SharedIn

// Shared composable lambdas used by the store screens.
internal object StoreAppSlots {
    internal val backIcon = composableLambdaInstance(
        key = 527997581,
        tracked = false,
    ) @Composable {
        // The image is sized explicitly to 24 dp, so the drawable's intrinsic size does not decide
        // the layout.
        Image(
            painter = painterResource(R.drawable.store_back),
            contentDescription = "\u8FD4\u56DE",
            modifier = Modifier.size(24.dp),
        )
    } as @Composable () -> Unit

    // RowScope content stays an ordinary composable lambda (the compiler keeps it once): inside
    // composableLambdaInstance its block would itself be a ComposableLambda, which fails the
    // three-argument cast that invoking RowScope content makes.
    internal val moreVoicesLabel: @Composable RowScope.() -> Unit = {
        Text("更多音色 \u203A")
    }

    internal val reloadVoicesLabel: @Composable RowScope.() -> Unit = {
        Text("重新加载音色")
    }

    internal val debugToolsLabel: @Composable RowScope.() -> Unit = {
        Text("调试工具")
    }

    internal val expireMembershipLabel: @Composable RowScope.() -> Unit = {
        Text("模拟会员到期")
    }

    internal val stopPreviewLabel: @Composable RowScope.() -> Unit = {
        Text("停止试听")
    }

    internal val settingsLabel: @Composable RowScope.() -> Unit = {
        Text("设置")
    }

    internal val stopLabel: @Composable RowScope.() -> Unit = {
        Text("停止")
    }

    /**
     * This entry is typed as plain () -> Unit with no RowScope, so it fits a title slot rather
     * than button content.
     */
    internal val sharedFilesTitle = composableLambdaInstance(
        key = 976018535,
        tracked = false,
    ) @Composable {
        Title("打开分享的文件")
    } as @Composable () -> Unit

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val sharedFilesCancel = composableLambdaInstance(
        key = 84943913,
        tracked = false,
    ) @Composable {
        // Clicking assigns a new empty list to SharedIn.uris.value, which drops every entry in one
        // write. The content reference to cancelLabel is read only when this block runs at
        // composition, after the object is fully initialized, so the declaration order of the two
        // fields does not matter.
        TextButton(
            onClick = { SharedIn.uris.value = emptyList() },
            content = cancelLabel,
        )
    } as @Composable () -> Unit

    /** The shared-file dialog's conversion button. */
    internal val convertLabel: @Composable RowScope.() -> Unit = {
        Text("变声")
    }

    internal val originalPitchLabel: @Composable RowScope.() -> Unit = {
        Text("原音高")
    }
}
