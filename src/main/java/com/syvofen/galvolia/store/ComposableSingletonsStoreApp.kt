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
internal object `ComposableSingletons$StoreAppKt` {
    internal val `lambda$527997581` = composableLambdaInstance(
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
    internal val `lambda$_2049684786`: @Composable RowScope.() -> Unit = {
        Text("更多音色 \u203A")
    }

    internal val `lambda$_249147195`: @Composable RowScope.() -> Unit = {
        Text("重新加载音色")
    }

    internal val `lambda$_985164899`: @Composable RowScope.() -> Unit = {
        Text("调试工具")
    }

    internal val `lambda$1861765293`: @Composable RowScope.() -> Unit = {
        Text("模拟会员到期")
    }

    internal val `lambda$_1054767417`: @Composable RowScope.() -> Unit = {
        Text("停止试听")
    }

    internal val `lambda$_1168377912`: @Composable RowScope.() -> Unit = {
        Text("设置")
    }

    internal val `lambda$780726335`: @Composable RowScope.() -> Unit = {
        Text("停止")
    }

    /**
     * This entry is typed as plain () -> Unit with no RowScope, so it fits a title slot rather
     * than button content.
     */
    internal val `lambda$976018535` = composableLambdaInstance(
        key = 976018535,
        tracked = false,
    ) @Composable {
        Title("打开分享的文件")
    } as @Composable () -> Unit

    internal val `lambda$500231244`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$84943913` = composableLambdaInstance(
        key = 84943913,
        tracked = false,
    ) @Composable {
        // Clicking assigns a new empty list to SharedIn.uris.value, which drops every entry in one
        // write. The content reference to lambda$500231244 is read only when this block runs at
        // composition, after the object is fully initialized, so the declaration order of the two
        // fields does not matter.
        TextButton(
            onClick = { SharedIn.uris.value = emptyList() },
            content = `ComposableSingletons$StoreAppKt`.`lambda$500231244`,
        )
    } as @Composable () -> Unit

    /** The shared-file dialog's conversion button (StoreApp.kt may hold no lambda of its own that captures nothing). */
    internal val `lambda$convert`: @Composable RowScope.() -> Unit = {
        Text("变声")
    }

    internal val `lambda$1258366960`: @Composable RowScope.() -> Unit = {
        Text("原音高")
    }
}
