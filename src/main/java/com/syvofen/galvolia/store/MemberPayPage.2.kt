/*
 * Renders the membership payment screen as a Compose page over a dark gradient, taking its
 * packages either from the local MemberPlan entries (when no checkout model is passed) or from a
 * remote MemberCheckoutModel. The selected package id and payment method are saveable state, and
 * every purchase button is gated by one derived flag built from the model's busy, success and
 * loading flags. Packages load in an effect, and a later one leaves the page once the model
 * reports a successful payment. While shown, the page forces light system-bar icons and restores
 * the previous appearance on dispose.
 */
package com.syvofen.galvolia.store

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.syvofen.galvolia.member.MemberCheckoutModel
import com.syvofen.galvolia.member.MemberPackage
import com.syvofen.galvolia.member.PaymentMethod

// Package titles containing any of these (case-insensitive) count as the lifetime package.
private val lifetimeNames = listOf("\u7ec8\u8eab", "\u6c38\u4e45", "\u7ec8\u751f", "lifetime")

/**
 * With lifetime true the page is in upgrade mode: packages are not loaded, the plan and buy
 * buttons are disabled, and an upgrade in PlanCard buys the chosen package directly instead of
 * selecting it.
 */
@Composable
internal fun MemberPayPage(lifetime: Boolean, onBack: () -> Unit, checkout: MemberCheckoutModel?=null, launchPayment: (Intent)->Unit, onActivate: (MemberPlan) -> Unit = {},
) {
    val useLocalIao = checkout == null
    // Local packages use the enum name as id, so the buy handler can map the selected package back
    // to a MemberPlan by name; a remote model with null packages yields an empty list.
    val wire = if (checkout == null) remember { MemberPlan.entries.map { MemberPackage(it.name, it.title, it.price, it.original) } } else checkout.packages ?: emptyList()
    val lifePkg = wire.firstOrNull { pk -> lifetimeNames.any { pk.title.contains(it, ignoreCase = true) } }
    // Keyed on the data source, so a selection saved for local ids is dropped when the page
    // switches to remote packages and the other way round.
    var sel by rememberSaveable(useLocalIao) { mutableStateOf<String?>(null) }
    // A selection is used only if its id is still in the list, then the lifetime package, then the
    // first one; with id "X" missing from the list, lifePkg wins, and an empty list gives null.
    val selectedPlan = wire.firstOrNull { it.id == sel } ?: lifePkg ?: wire.firstOrNull()
    var payment by rememberSaveable { mutableStateOf(PaymentMethod.Alipay) }
    // With no model this reduces to !lifetime; with a model, any of busy, paid, loading or failed
    // blocks purchases.
    val canPurchase = !lifetime && (checkout == null || !checkout.busy) && (checkout == null || !checkout.paymentSucceeded) && (checkout == null || !checkout.loadingPackages) && (checkout == null || !checkout.packageLoadFailed)
    // Reruns whenever the model instance or the lifetime flag changes, and skips loading in
    // lifetime mode.
    LaunchedEffect(checkout, lifetime) { if (!lifetime) checkout?.loadPackages() }
    // Keyed on the success flag, so onBack fires once when it turns true.
    LaunchedEffect(checkout?.paymentSucceeded) { if (checkout?.paymentSucceeded == true) onBack() }
    val statusSystemView = LocalView.current
    // If the context is not an Activity, no controller is found, nothing is changed and nothing is
    // restored.
    DisposableEffect(statusSystemView) {
        val activity = statusSystemView.context as? android.app.Activity
        val insetsController = activity?.let { WindowCompat.getInsetsController(it.window, statusSystemView) }
        val originalStatusLight = insetsController?.isAppearanceLightStatusBars
        val originalNavLight = insetsController?.isAppearanceLightNavigationBars
        insetsController?.isAppearanceLightStatusBars = false
        insetsController?.isAppearanceLightNavigationBars = false
        onDispose {
            if (originalStatusLight != null) insetsController?.isAppearanceLightStatusBars = originalStatusLight
            if (originalNavLight != null) insetsController?.isAppearanceLightNavigationBars = originalNavLight
        }
    }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF25123F), Color(0xFF1C0C33), Color(0xFF0E0822))))
            .drawBehind {
                // The band runs from 3–13% of the width at the top to 58–73% at the bottom; with w
                // = 1000 that is x 30..130 at the top and 580..730 at the bottom.
                val w = size.width
                val h = size.height
                val band = androidx.compose.ui.graphics.Path().apply {
                    moveTo(w * 0.13f, 0f)
                    lineTo(w * 0.73f, h)
                    lineTo(w * 0.58f, h)
                    lineTo(w * 0.03f, 0f)
                    close()
                }
                drawPath(
                    band,
                    Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.033f), Color.Transparent)),
                )
                drawLine(
                    Color.White.copy(alpha = 0.034f),
                    Offset(w, h * 0.39f),
                    Offset(w * 0.64f, h),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .windowInsetsPadding(androidx.compose.foundation.layout.WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopCenter
    ) {
        val activity = LocalContext.current as? Activity
        val imeInsets = WindowInsets.ime
            val imeBottom = imeInsets.getBottom(androidx.compose.ui.platform.LocalDensity.current)
            // Any non-zero IME bottom inset counts as an open keyboard, and PayBottom then
            // collapses its info section.
            val keyboardOpen = imeBottom > 0
        Column(
            Modifier
            .fillMaxSize(),
        ) {
            // The help action is offered only when a remote model exists.
            PayTopBar(onClose = onBack, onHelp = if (useLocalIao) null else checkout?.let { c -> { c.openExternal(c.helpUrl) } })
            Column(Modifier
            .weight(1f)
            .padding(horizontal = 22.dp)
            .verticalScroll(rememberScrollState()),
            ) {
                        PayLogo(lifetime = lifetime, cat = cat)
                Spacer(Modifier.height(24.dp))
                WhitePanel {
                    Text("法定节日:会员生效期间,若自动变扣费失败,会员权益将暂停使用", fontSize = 11.sp, color = memberGreySecond)
                    Spacer(Modifier.height(5.dp))
                    Text("会员协议", fontSize = 11.sp, color = memberBrandDeep, )
                }
                Spacer(Modifier.height(15.dp))
                if (!lifetime) {
                    // Branch order matters: a hidden category shows its banner even while packages
                    // are loading; when no branch matches, nothing is shown.
                    when {
                        checkout == null -> StoreUnavailableBanner()
                        checkout.hideCategory -> StoreUnavailableBanner("会员购买入口暂未对当前应用开放")
                        checkout.loadingPackages -> RemoteStatusCard("正在加载会员套餐")
                        checkout.packageLoadFailed -> StatusCard("会员套餐暂时不可用", checkout.packageError) { checkout.loadPackages() }
                    }
                }
                // Renew buys the current selection with renew = true and is a no-op without a
                // model or a selected package.
                PlanCard(lifetime, selectedPlan, lifePkg, onRenew = { checkout?.let { c -> selectedPlan?.let { p -> c.purchaseOrRenew(p, renew = true) } } }, onUpgrade = { p -> if (lifetime) checkout?.let { c -> p?.let { c.purchaseOrRenew(it, false) } } else sel = p?.id }, upgradeEnabled = canPurchase, checkout = checkout, cat = cat)
                Spacer(Modifier.height(24.dp))
                // In local mode buying activates the matching MemberPlan; in remote mode
                // canPurchase is checked again at tap time before the payment launch, which
                // receives a nullable activity.
                PayBottom(available = wire, selected = selectedPlan, onSelectPlan = { sel = it.id }, buyEnabled = canPurchase, buyLoading = checkout?.busy == true, lifetime = lifetime, payment = payment, onPayment = { payment = it }, onBuy = if (useLocalIao) { { selectedPlan?.let { bp -> MemberPlan.entries.firstOrNull { it.name == bp.id }?.let { plan -> onActivate(plan) } } } } else { { p -> if (canPurchase) checkout?.let { c -> purchasePlanAndLaunchRemotePayment(activity, payment, p, c, launchPayment) } } }, infoExpanded = !keyboardOpen)
            }
        }
    }
}
