/*
 * Holds the fixed composable pieces of the member pay page as single shared instances, so call
 * sites pass the same lambda object on every recomposition instead of building a new one. Each
 * entry wraps a constant label or icon. Entries typed RowScope.() -> Unit fit button content
 * slots, and the plain () -> Unit ones fit title or icon slots.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by the member pay page.
internal object `ComposableSingletons$MemberPayPageKt` {
    /**
     * The block takes RowScope as a plain parameter, and the cast restates it as a receiver so it
     * matches button content slots. tracked = false holds because nothing local is captured.
     */
    internal val `lambda$840595955` = composableLambdaInstance(
        key = 840595955,
        tracked = false,
    ) @Composable { it: RowScope ->
        Text("刷新套餐", color = lavender)
    } as @Composable RowScope.() -> Unit

    internal val `lambda$_1398897208` = composableLambdaInstance(
        key = -1398897208,
        tracked = false,
    ) @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = "返回",
            tint = Color.White,
        )
    } as @Composable () -> Unit

    internal val `lambda$1347722548` = composableLambdaInstance(
        key = 1347722548,
        tracked = false,
    ) @Composable { it: RowScope ->
        Text("关闭", color = lavender)
    } as @Composable RowScope.() -> Unit

    internal val `lambda$_2121929669` = composableLambdaInstance(
        key = -2121929669,
        tracked = false,
    ) @Composable {
        Text("会员服务协议")
    } as @Composable () -> Unit

    internal val `lambda$1637849768` = composableLambdaInstance(
        key = 1637849768,
        tracked = false,
    ) @Composable { it: RowScope ->
        Text("确定", color = lavender)
    } as @Composable RowScope.() -> Unit

    internal val `lambda$464524673` = composableLambdaInstance(
        key = 464524673,
        tracked = false,
    ) @Composable {
        Text("支付成功")
    } as @Composable () -> Unit
}
