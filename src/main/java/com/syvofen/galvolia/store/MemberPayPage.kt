/*
 * Holds the fixed styling and lookup data for the membership payment page: three colours, keywords
 * that mark a plan as lifetime, and the ordered benefit labels paired with their drawable
 * resources.
 * The page follows in two generations: the store's pay page, MemberPayPage(lifetime, onBack,
 * checkout, launchPayment, onActivate), with its top bar, logo, status cards, membership card and
 * PayBottom; and the brown checkout page, MemberPayPage(isAnnual, memberPackage, ...). Both buy
 * through the checkout model (the store page's renew and upgrade call purchase directly) and share
 * the plan cards, benefits, payment footer, agreement and hero.
 * PaymentSuccessDialog is shown by the activity after a paid return.
 */
package com.syvofen.galvolia.store

import android.content.Intent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syvofen.galvolia.BuildConfig
import com.syvofen.galvolia.R
import com.syvofen.galvolia.member.MemberCheckoutModel
import com.syvofen.galvolia.member.MemberPackage
import com.syvofen.galvolia.member.PaymentMethod
import com.syvofen.galvolia.member.expiresOn
import com.syvofen.galvolia.member.memberUri
import java.math.BigDecimal

/**
 * Colours are ARGB hex; the leading FF makes each fully opaque.
 * Accent colour for the selected border and the start of the caption pill gradient.
 */
private val violet = Color(0xFF8508FF)
/**
 * Unlike its neighbours, this colour is public, so code outside this file can use it.
 * Shared accent color, used here for the ticker's caption.
 * Lavender appears only as the unselected ring, while violet both fills and rings the selected
 * mark.
 */
val lavender = Color(0xFFC9A1EF)
/**
 * Colour for the struck-through original price, so it reads as secondary against the white button
 * text.
 * Muted text colour, used here for the dialog body.
 */
private val mutedWhite = Color(0xFFC8BAD5)

// Secondary and link text on the white panel.
private val memberGreySecond = Color(0xFF857B91)
private val memberBrandDeep = Color(0xFF5B0BB5)

// The brown theme of the checkout page (the MemberPayPage overload with the package and state).
private object MemberPayPageBrownTokens {
    val PageBackground = Color(0xFF2A1C16)
}

private val MemberPayPageBrownColorScheme = darkColorScheme(
    primary = Color(0xFFD8A878),
    onPrimary = Color(0xFF2A1C16),
    background = MemberPayPageBrownTokens.PageBackground,
    surface = Color(0xFF3A2A21),
    onSurface = Color.White,
)

private val MemberPayPageBrownTypography = Typography()

// 套餐名称中表示终身会员的关键词
// Package titles containing any of these (case-insensitive) count as the lifetime package.
private val lifetimeNames: List<String> = listOf("终身", "永久", "终生", "lifetime")

// ═══════════════════════════════════════════════════
// 8 个权益名称与图标
// ═══════════════════════════════════════════════════

private val benefitIcons: List<Pair<String, Int>> = listOf(
    "语音变声" to R.drawable.pay_voice,
    "超多音效" to R.drawable.pay_effects,
    "悬浮窗" to R.drawable.pay_float,
    "海量语音包" to R.drawable.pay_packs,
    "专属客服" to R.drawable.pay_support,
    "免广告" to R.drawable.pay_adfree,
    "开黑助手" to R.drawable.pay_game,
    "语音收藏" to R.drawable.pay_favorites,
)

/*
 * Renders the membership payment screen as a Compose page over a dark gradient, taking its
 * packages either from the local MemberPlan entries (when no checkout model is passed) or from a
 * remote MemberCheckoutModel. The selected package id and payment method are saveable state, and
 * every purchase button is gated by one derived flag built from the model's busy, success and
 * loading flags. Packages load in an effect, and a later one leaves the page once the model
 * reports a successful payment. While shown, the page forces light system-bar icons and restores
 * the previous appearance on dispose.
 */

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
    val paymentState = rememberSaveable { mutableStateOf(PaymentMethod.Alipay) }
    var payment by paymentState
    // With no model this reduces to !lifetime; with a model, any of busy, paid, loading or failed
    // blocks purchases.
    val canPurchase = !lifetime && (checkout == null || !checkout.busy) && (checkout == null || !checkout.paymentSucceeded) && (checkout == null || !checkout.loadingPackages) && (checkout == null || !checkout.packageLoadFailed)
    // Reruns whenever the model instance or the lifetime flag changes, and skips loading in
    // lifetime mode.
    LaunchedEffect(checkout, lifetime) { if (!lifetime) checkout?.loadPackages() }
    // Keyed on the success flag, so onBack fires once when it turns true.
    LaunchedEffect(checkout?.paymentSucceeded) { if (checkout?.paymentSucceeded == true) onBack() }
    // The user's membership (Guest, Active, Expired) for the logo and the plan card, read again
    // when the model's account changes.
    val context = LocalContext.current
    val cat = remember(checkout?.account) { VoiceAccess.state(context) }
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
        insetsController?.let { MemberPayPageDisposeResult(originalStatusLight, it, originalNavLight) } ?: onDispose { }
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
                val band = Path().apply {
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
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopCenter
    ) {
        val imeInsets = WindowInsets.ime
            val imeBottom = imeInsets.getBottom(LocalDensity.current)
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
                // Renew buys the current selection again and is a no-op without a
                // model or a selected package.
                PlanCard(lifetime, selectedPlan, lifePkg, onRenew = { checkout?.let { c -> selectedPlan?.let { p -> c.purchase(p.id, payment, launchPayment) } } }, onUpgrade = { p -> if (lifetime) checkout?.let { c -> p?.let { c.purchase(it.id, payment, launchPayment) } } else sel = p?.id }, upgradeEnabled = canPurchase, checkout = checkout, cat = cat)
                Spacer(Modifier.height(24.dp))
                // In local mode buying activates the matching MemberPlan; in remote mode
                // canPurchase is checked again at tap time before the payment launch.
                PayBottom(available = wire, selected = selectedPlan, onSelectPlan = { sel = it.id }, buyEnabled = canPurchase, buyLoading = checkout?.busy == true, lifetime = lifetime, payment = payment, onPayment = { payment = it }, onBuy = if (useLocalIao) { { selectedPlan?.let { bp -> MemberPlan.entries.firstOrNull { it.name == bp.id }?.let { plan -> onActivate(plan) } } } } else { { p -> if (canPurchase) checkout?.let { c -> purchaseOrSelect(c, p, launchPayment, onActivate, paymentState) } } }, infoExpanded = !keyboardOpen)
            }
        }
    }
}

// Top row of the pay page: back on the left, and help on the right when there is a help page.
@Composable
private fun PayTopBar(onClose: () -> Unit, onHelp: (() -> Unit)?) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClose) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "返回",
                tint = Color.White,
            )
        }
        Spacer(Modifier.weight(1f))
        if (onHelp != null) TextButton(onClick = onHelp) { Text("帮助", color = lavender) }
    }
}

// The page's logo: the gem art, the title for the lifetime flag and the user's membership.
@Composable
private fun PayLogo(lifetime: Boolean, cat: Membership) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.pay_gem), null, Modifier.size(64.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(
                if (lifetime) "我的终身会员权益" else "解锁会员专属权益",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 24.sp,
                lineHeight = 30.sp,
            )
            Text("当前：${cat.label}", color = lavender, fontSize = 13.sp, lineHeight = 17.sp)
        }
    }
}

@Composable
private fun WhitePanel(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        content = content,
    )
}

// Shown instead of the plans when purchases are not open; without a model the page is an
// offline demo of the local plans.
@Composable
private fun StoreUnavailableBanner(text: String = "会员服务未接入，当前为离线演示") {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF3A2450))
            .padding(12.dp),
        color = lavender,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}

// A remote step in progress.
@Composable
private fun RemoteStatusCard(text: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF261539))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(18.dp), color = lavender, strokeWidth = 2.dp)
        Text(text, color = Color.White, fontSize = 13.sp)
    }
}

// A failed remote step, with the service's reason when there is one and a retry.
@Composable
private fun StatusCard(title: String, detail: String?, onRetry: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF261539))
            .padding(start = 14.dp, top = 12.dp, end = 14.dp),
    ) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (detail != null) Text(detail, color = mutedWhite, fontSize = 12.sp)
        TextButton(onClick = onRetry) {
            Text("刷新套餐", color = lavender)
        }
    }
}

/**
 * The membership card: the user's state and expiry, renewing the selected plan for members, and
 * the upgrade to the lifetime package while another plan is selected.
 */
@Composable
private fun PlanCard(
    lifetime: Boolean,
    selected: MemberPackage?,
    lifePkg: MemberPackage?,
    onRenew: () -> Unit,
    onUpgrade: (MemberPackage?) -> Unit,
    upgradeEnabled: Boolean,
    checkout: MemberCheckoutModel?,
    cat: Membership,
) {
    val until = checkout?.account?.expiresOn()
    val buttons = ButtonDefaults.textButtonColors(contentColor = lavender, disabledContentColor = mutedWhite.copy(alpha = 0.5f))
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(21.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF311B47), Color(0xFF382740))))
            .padding(start = 16.dp, top = 14.dp, end = 16.dp),
    ) {
        Text(
            if (lifetime) "终身会员 · 永久有效" else cat.label + (until?.let { " · 有效期至 $it" } ?: ""),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (cat != Membership.Guest && selected != null) {
                TextButton(onClick = onRenew, enabled = upgradeEnabled, colors = buttons) { Text("续费${selected.title}") }
            }
            if (lifePkg != null && lifePkg != selected) {
                TextButton(onClick = { onUpgrade(lifePkg) }, enabled = upgradeEnabled, colors = buttons) { Text("升级${lifePkg.title}") }
            }
        }
    }
}

/**
 * The plans in rows of three, the payment methods with the buy button for the selected plan, and
 * the benefits while infoExpanded. A lifetime member sees the benefits only.
 */
@Composable
private fun PayBottom(
    available: List<MemberPackage>,
    selected: MemberPackage?,
    onSelectPlan: (MemberPackage) -> Unit,
    buyEnabled: Boolean,
    buyLoading: Boolean,
    lifetime: Boolean,
    payment: PaymentMethod,
    onPayment: (PaymentMethod) -> Unit,
    onBuy: (MemberPackage) -> Unit,
    infoExpanded: Boolean,
) {
    Column(Modifier.fillMaxWidth()) {
        if (!lifetime) {
            Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                available.chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { plan ->
                            PlanCard(plan, savingsLabel(plan), plan == selected, buyEnabled, Modifier.weight(1f)) { onSelectPlan(plan) }
                        }
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            if (buyLoading) RemoteStatusCard("正在处理支付")
            selected?.let { plan ->
                PaymentFooter(plan, payment, buyEnabled, demo = false, stacked = false, onMethodChange = onPayment) { onBuy(plan) }
            }
        }
        if (infoExpanded) {
            Spacer(Modifier.height(23.dp))
            MembershipBenefits(columns = 4, shortScreen = false)
        }
    }
}

/*
 * Renders the membership checkout page inside a brown-themed card and passes the page body to
 * MemberPayPageContent. The page first resolves the checkout data, the chosen package, the tapped
 * plan's id and the payment method. It then scales layout density to the available width before
 * drawing the body. The state holders and the caller's callbacks are handed down so the content
 * can read and change them. Two small helpers return the current value held by such a state.
 */

@Composable
fun MemberPayPage(
        isAnnual: Boolean,
        memberPackage: MemberPackage?,
        isLoading: Boolean,
        isPaying: Boolean,
        state: MemberCheckoutModel?,
        onSelectPackage: (MemberPackage) -> Unit,
        onPaymentMethod: (PaymentMethod) -> Unit,
        onPay: (MemberPackage, String, String) -> Unit,
        onBack: () -> Unit,
        launchPayment: (Intent) -> Unit
) {

    // The model is captured once, when this composable first enters composition, because remember
    // is given no key.
    val checkoutModel by remember { mutableStateOf(state) }
    // A null model falls back to the activity's model, so later reads of packages and payment options
    // need no null checks.
    val currentCheckoutModel = checkoutModel ?: viewModel()

    val paymentOptions = PaymentMethod.entries

    val packages = currentCheckoutModel.packages.orEmpty()
    // A package passed in by the caller wins; otherwise the first listed package is used, and this
    // stays null when the list is empty.
    val selectedPackage = memberPackage ?: packages.firstOrNull()

    // Plain remember keeps the tapped plan's id only while this composable stays in composition, not
    // across activity recreation.
    val selectedPlanIdState = remember { mutableStateOf("") }

    val paymentMethodState =
            rememberSaveable {
                // The initializer runs once, so the first offered option, or WeChat when none
                // are offered, becomes the saved default.
                mutableStateOf(paymentOptions.firstOrNull() ?: PaymentMethod.WeChat)
            }

    MaterialTheme(
            colorScheme = MemberPayPageBrownColorScheme,
            typography = MemberPayPageBrownTypography,
            content = {
                androidx.compose.material3.Card(
                        modifier = Modifier.fillMaxSize(),
                        colors =
                                androidx.compose.material3.CardDefaults.cardColors(
                                        containerColor = MemberPayPageBrownTokens.PageBackground
                                ),
                        elevation =
                                androidx.compose.material3.CardDefaults.cardElevation(
                                        defaultElevation = 16.dp
                                )
                ) {
                    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        // Scale the density to the available width and pick a denser
                        // layout for narrow screens or large font scales.
                        val density = LocalDensity.current
                        val fontScale = density.fontScale
                        // Width 368dp gives 1.0, 320dp gives about 0.87, and 480dp would give 1.30
                        // but is clamped to 1.14.
                        val widthScale = (maxWidth.value / 368f).coerceIn(0.86f, 1.14f)
                        val isCompact = maxWidth < 340.dp || fontScale > 1.2f
                        // Height is compared in scaled units: 700dp at scale 0.87 becomes about
                        // 805, so it is not short.
                        val isShortHeight = (maxHeight.value / widthScale) < 750f
                        // Font scale 1.6 gives one column, and 1.3 marks the layout compact and
                        // gives two; a 360dp width at scale 1.0 gives three.
                        val columnCount = if (fontScale >= 1.55f) 1 else if (isCompact) 2 else 3
                        val scrollState = rememberScrollState()
                        // Multiplying density makes every dp size in the content grow or shrink
                        // with widthScale, while text keeps the system font scale.
                        CompositionLocalProvider(
                                LocalDensity provides
                                        Density(
                                                density = density.density * widthScale,
                                                fontScale = fontScale
                                        )
                        ) {
                            // The plan tapped last (its id in the string state) is the one priced
                            // and bought; the local-plan branch is not taken, as the model is
                            // never null here.
                            MemberPayPageContent(
                                    scrollState,
                                    isAnnual,
                                    packages.firstOrNull { it.id == memberPayPageString(selectedPlanIdState) } ?: selectedPackage,
                                    !isLoading && !isPaying,
                                    false,
                                    isCompact,
                                    fontScale,
                                    paymentMethodState,
                                    launchPayment,
                                    currentCheckoutModel,
                                    {},
                                    isShortHeight,
                                    onBack,
                                    packages,
                                    columnCount,
                                    selectedPackage,
                                    selectedPlanIdState
                            )
                        }
                    }
                }
            }
    )
}

/**
 * Reading value during composition subscribes the caller to later changes of this state.
 */
private fun memberPayPageString(state: MutableState<String>): String {
    return state.value
}

private fun memberPayPagePaymentMethod(
        state: MutableState<PaymentMethod>
): PaymentMethod {
    return state.value
}

/*
 * Builds the membership pay page body: a scroll area holding the hero, the plan grid and the
 * benefits, with a payment footer pinned below it. Plan cards write the tapped plan's id into
 * selectedPlanIdState. The footer reads and writes paymentMethodState and starts the purchase
 * through purchaseOrSelect with the model, the payment launcher and the local activation. Members see no grid and no
 * footer, only the hero and the benefits.
 */

// Body of the pay page: a scrollable part with the membership hero, the plan grid and the benefits,
// followed by the payment footer below it.
@Composable
private fun MemberPayPageContent(
    scrollState: ScrollState,
    isMember: Boolean,
    currentPackage: MemberPackage?,
    isEnabled: Boolean,
    showRates: Boolean,
    compact: Boolean,
    fontScale: Float,
    paymentMethodState: MutableState<PaymentMethod>,
    launchPayment: (Intent) -> Unit,
    model: MemberCheckoutModel?,
    onActivate: (MemberPlan) -> Unit,
    shortScreen: Boolean,
    onBack: () -> Unit,
    packages: List<MemberPackage>,
    columnsPerRow: Int,
    selectedPackage: MemberPackage?,
    selectedPlanIdState: MutableState<String>,
) {
    // The width is capped at 510dp, and the column fills the full height so its weighted child can
    // take whatever space the footer leaves.
    Column(
        modifier = Modifier
            .widthIn(max = 510.dp)
            .fillMaxWidth()
            .fillMaxHeight(),
    ) {
        // weight(1f) gives this scroll area all the height the footer does not need, which keeps
        // the footer at the bottom and not pushed off screen by long content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState),
        ) {
            MembershipHero(
                lifetime = isMember,
                compact = compact,
                shortScreen = shortScreen,
                onBack = onBack,
            )
            if (!isMember) PurchaseTicker()
            Column(modifier = Modifier.padding(horizontal = 14.dp)) {
                if (!isMember) {
                    Spacer(Modifier.height(if (shortScreen) 8.dp else 4.dp))
                    // The retry button shows only once loading is finished and either the load
                    // failed or the list came back empty. A null model or null packages makes both
                    // checks false, so no button appears.
                    if (model?.loadingPackages == false && (model.packageLoadFailed || model.packages?.isEmpty() == true)) {
                        // remember(model) keeps the same function reference across recompositions
                        // while the model is unchanged, so the button's onClick stays stable.
                        val onRetry = remember(model) { MemberPayPageLoadPackages(model) }
                        TextButton(onClick = onRetry) { Text(stringResource(R.string.payment_retry)) }
                    }
                    Column(
                        modifier = Modifier.selectableGroup(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Packages are split into rows of columnsPerRow. For example, 5 packages
                        // with 3 columns give rows of 3 and 2.
                        packages.chunked(columnsPerRow).forEach { plansInRow ->
                            val hasHotPlan = selectedPackage in plansInRow
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Bottom,
                            ) {
                                // With showRates on, plan.id must match a MemberPlan constant
                                // name, because valueOf throws when it does not. Otherwise the
                                // selected package shows the Lifetime rate and the other plans
                                // show their savings label.
                                plansInRow.forEach { plan ->
                                    val caption = if (showRates) MemberPlan.valueOf(plan.id).rate
                                    else if (plan == selectedPackage) MemberPlan.Lifetime.rate
                                    else savingsLabel(plan)
                                    Column(
                                        modifier = Modifier.weight(1f),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        // Every card in the row that holds the selected package
                                        // gets a box at least 31dp tall, but only the selected one
                                        // draws a badge. Together with bottom alignment, this
                                        // keeps the row's cards level.
                                        if (hasHotPlan) {
                                            Box(
                                                modifier = Modifier.heightIn(min = 31.dp),
                                                contentAlignment = Alignment.TopCenter,
                                            ) {
                                                if (plan == selectedPackage) SelectionBadge()
                                            }
                                        }
                                        // The third argument is true when this plan has the same
                                        // id as currentPackage. A click stores the plan's id in
                                        // selectedPlanIdState.
                                        PlanCard(
                                            plan,
                                            caption,
                                            plan.id == currentPackage?.id,
                                            isEnabled,
                                            Modifier.fillMaxWidth(),
                                        ) { selectedPlanIdState.value = plan.id }
                                    }
                                }
                                // Empty weighted spacers fill the columns a short last row lacks,
                                // so its cards keep the same width as full rows. For example, 2
                                // plans in a 3-column row add 1 spacer.
                                repeat(columnsPerRow - plansInRow.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(if (shortScreen) 17.dp else 23.dp))
                // A fontScale of 1.4 or more gives 2 benefit columns, and anything lower gives 4.
                // For example, 1.5 gives 2 and 1.0 gives 4.
                MembershipBenefits(
                    columns = if (fontScale >= 1.4f) 2 else 4,
                    shortScreen = shortScreen,
                )
                Spacer(Modifier.height(8.dp))
            }
        }
        // The footer needs a current package to price and pay for, and it is hidden for members.
        if (!isMember && currentPackage != null) {
            val method = paymentMethodState.value
            // The payment options stack in compact layouts past the same 1.4 threshold that picks 2
            // benefit columns.
            val stacked = compact && fontScale >= 1.4f
            // purchaseOrSelect receives the state holder itself, not the method value read above, along
            // with the model, the launcher and the local activation.
            PaymentFooter(
                mp = currentPackage,
                method = method,
                enabled = isEnabled,
                demo = showRates,
                stacked = stacked,
                onMethodChange = { paymentMethodState.value = it },
                onPay = {
                    purchaseOrSelect(
                        model = model,
                        mp = currentPackage,
                        onPurchased = launchPayment,
                        onSelected = onActivate,
                        method = paymentMethodState,
                    )
                },
            )
        }
    }
}

/*
 * Builds pieces of the membership purchase page in Compose: a pill-shaped ticker that scrolls one
 * line of generated purchase entries, a gradient badge, and a helper that turns a package's
 * original and current prices into a savings label. The ticker builds its text once per
 * composition and reuses it on recomposition.
 */

@Composable
private fun PurchaseTicker() {
    // remember keeps the random ids fixed while the composable stays in composition, so
    // recomposition doesn't reshuffle them; they are only regenerated if the ticker leaves
    // composition and comes back.
    val text = remember {
        buildAnnotatedString {
            MemberPlan.entries.forEachIndexed { index, m ->
                if (index > 0) {
                    // Full-width spaces go between entries only, so the text never starts with a
                    // gap.
                    append("　　　　　")
                }
                // Random masked buyer id, e.g. "3fa0********9c1d"
                val hex = List(8) { "0123456789abcdef".random() }.joinToString("")
                append(hex.take(4) + "********" + hex.takeLast(4) + " ")
                // The minutes grow with position: the first plan shows 5, the second 10, the third
                // 15.
                append("${(index + 1) * 5} 分钟前购买了 ")
                withStyle(SpanStyle(color = Color(0xFFFFD744), fontWeight = FontWeight.Bold)) { append(m.title) }
            }
        }
    }

    // Modifier order matters: the outer 20dp padding sits outside the clip as a margin, while the
    // 14dp padding after the background insets the content inside the pill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clip(CircleShape)
            .background(brush = Brush.horizontalGradient(colors = listOf(Color(0xFF401460), Color(0xFF2A173B))))
            .heightIn(min = 41.dp)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = Color.White
        )
        Text(
            "购买动态",
            color = lavender,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
        // weight(1f) gives this text only the width left over, and maxLines = 1 keeps it on one
        // line, so basicMarquee scrolls it horizontally and keeps looping.
        Text(
            text,
            modifier = Modifier
                .weight(1f)
                .basicMarquee(iterations = Int.MAX_VALUE, velocity = 40.dp),
            color = Color.White,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            maxLines = 1
        )
    }
}

@Composable
private fun SelectionBadge() {
    // clip comes before background so the gradient fills the pill shape.
    Text(
        "82%用户选择",
        modifier = Modifier
            .clip(CircleShape)
            .background(brush = Brush.horizontalGradient(colors = listOf(Color(0xFFD600FF), Color(0xFFFF008B))))
            .padding(horizontal = 6.dp, vertical = 5.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 14.sp
    )
}

/**
 * Returns null when original is null or unparsable, when price is unparsable, or when there is no
 * positive saving. The early return works because let is inline.
 */
private fun savingsLabel(plan: MemberPackage): String? = plan.original?.toBigDecimalOrNull()?.let { orig ->
    val price = plan.price.toBigDecimalOrNull() ?: return null
    val saving = orig - price
    if (saving.signum() <= 0) return null
    "立省 ¥${saving.stripTrailingZeros().toPlainString()}"
}

/*
 * Draws one buyable membership plan as a rounded, radio-style card on a store page. PlanCard
 * stacks the plan title, an optional struck-through original price, the current price and an
 * optional caption pill in a centred column, and puts a corner mark over the card when it is
 * selected. The caller supplies the selection state and the click handler and decides which card
 * among several is selected; the card itself keeps no state.
 */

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

/*
 * Renders the store page's membership benefits block with Compose: a centered title between two
 * stripe decorations, then a grid of round gradient badges with lavender captions. The columns
 * argument sets how many benefits share a row, and shortScreen only tightens spacing and badge
 * size.
 */

// Membership benefits section: header framed by decorative stripes, then the benefit icons
// laid out in rows of `columns` items.
@Composable
private fun MembershipBenefits(columns: Int, shortScreen: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        BenefitStripes(reverse = false)
        Text("会员尊享以下特权", color = Color.White, fontSize = 18.sp, lineHeight = 23.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp))
        BenefitStripes(reverse = true)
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

/*
 * Draws a small decorative mark of three filled parallelogram stripes in one purple on a fixed 31
 * by 11 dp canvas.
 */

// Three slanted stripes whose opacity rises left to right, or right to left when reversed.
@Composable
private fun BenefitStripes(reverse: Boolean) {
    Canvas(Modifier.size(width = 31.dp, height = 11.dp)) {
        repeat(3) { index ->
            val x = size.width * index / 3f
            // Top edge runs x+2 to x+8 dp, bottom x to x+6 dp: each stripe is 6 dp wide and leans
            // right by 2 dp.
            val path = Path().apply {
                moveTo(x + 2.dp.toPx(), 0f)
                lineTo(x + 8.dp.toPx(), 0f)
                lineTo(x + 6.dp.toPx(), size.height)
                lineTo(x, size.height)
                close()
            }
            // With reverse set, index 0 maps to alpha 1, putting the opaque stripe leftmost.
            drawPath(path, Color(0xFFCB12FF).copy(alpha = listOf(0.25f, 0.58f, 1f)[if (reverse) 2 - index else index]))
        }
    }
}

/*
 * Draws the bottom of the membership payment page: a set of payment-method choices, a pill-shaped
 * pay button showing the price, and the agreement line below it. The caller owns the selection:
 * the current method comes in, and taps are reported back through onMethodChange. The enabled flag
 * controls three things together: whether the options and the button take input, which button
 * gradient is used, and whether the shine animation exists at all.
 */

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

/*
 * Renders two pieces of the membership purchase screen: a tappable agreement line and a
 * payment-method row. The agreement composable resolves a link once, then builds annotated text
 * whose link either opens that URL or sets saved state that shows an explanatory dialog, whose
 * wording depends on the offline flag. The payment row is stateless and radio-like: the caller
 * owns which method is selected and supplies the modifier and the selection callback.
 */

@Composable
private fun MembershipAgreement(offline: Boolean) {
    // Only an https agreement link is opened directly; otherwise a dialog explains the state.
    val link = remember {
        // Keyless remember computes this once and does not redo it on recomposition; a URI whose
        // scheme is not https, compared case-insensitively, becomes null.
        memberUri(BuildConfig.MEMBER_TERMS_URL)?.takeIf { it.scheme.equals("https", ignoreCase = true) }?.toString()
    }
    val agreementStyle = TextLinkStyles(
        SpanStyle(
            color = Color(0xFFC062FF),
            textDecoration = TextDecoration.Underline,
        ),
    )
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var showDemoAgreement by rememberSaveable { mutableStateOf(false) }
    val annotation = if (link != null) {
        LinkAnnotation.Url(link, agreementStyle)
    } else {
        // With no https link, tapping the agreement title opens the dialog instead of navigating.
        LinkAnnotation.Clickable("membership_agreement", agreementStyle) {
            showDemoAgreement = true
        }
    }
    val text = buildAnnotatedString {
        // Offline always gets the demo prefix, even when a link exists. Online with a link gets
        // the purchase-consent prefix. Online without a link shows only the agreement title.
        if (offline) {
            append("离线演示 · ")
        } else if (link != null) {
            append("购买即同意")
        }
        withLink(annotation) {
            append("《会员服务协议》")
        }
    }
    Text(
        text = text,
        color = Color.White,
        fontSize = 11.sp,
        lineHeight = 16.sp,
        textAlign = TextAlign.Center,
    )
    if (showDemoAgreement) {
        // The flag is set true only from the clickable annotation, so this appears only when no
        // https link was resolved. Offline wording takes precedence, so offline with no link shows
        // the demo notice rather than the missing-link message.
        AlertDialog(
            onDismissRequest = { showDemoAgreement = false },
            containerColor = Color(0xFF2B1941),
            titleContentColor = Color.White,
            textContentColor = mutedWhite,
            confirmButton = { TextButton(onClick = { showDemoAgreement = false }) { Text("知道了") } },
            title = { Text("提示") },
            text = {
                Text(
                    if (offline) "当前为离线演示，确认购买不会创建真实订单或扣款。" else "会员服务协议链接暂未配置。",
                )
            },
        )
    }
}

@Composable
private fun PaymentOption(
    method: PaymentMethod,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: () -> Unit,
) {
    // Any method other than Alipay falls back to the WeChat icon.
    val icon = if (method == PaymentMethod.Alipay) R.drawable.pay_alipay else R.drawable.pay_wechat
    // Clipping before the background rounds both the fill and the ripple. When enabled is false,
    // taps never reach onSelect, but the row still draws.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF261539))
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onSelect)
            .heightIn(min = 61.dp)
            .padding(horizontal = 11.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the label beside the icon already names the
        // method.
        Image(painterResource(icon), null, Modifier.size(39.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        // weight(1f) gives the label the remaining width, which pushes the selection mark to the
        // row's end.
        Text(method.label, Modifier.weight(1f), Color.White, fontSize = 15.sp, lineHeight = 18.sp)
        SelectionMark(selected, Modifier.size(19.dp))
    }
}

/*
 * Draws small Compose pieces for a payment screen in a violet and lavender palette, and assigns
 * values to MutableState holders so that composables reading them recompose. The mark's look
 * depends only on its selected flag, and the dialog routes every way of closing it to one caller
 * callback.
 */

// Round selection mark, the dialog shown after a successful payment,
// and two small helpers that write values into state holders.

@Composable
private fun SelectionMark(
    selected: Boolean,
    modifier: Modifier
) {
    // The caller's modifier comes first, so its size sets the circle's diameter, and clipping
    // before background keeps the fill inside the ring.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(if (selected) violet else Color.Transparent)
            .border(
                width = 1.dp,
                color = if (selected) violet else lavender,
                shape = CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        if (selected) {
            // The check fills 74 percent of the box, so a 20 dp mark shows a 14.8 dp icon with a
            // violet margin around it.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(0.74f),
                tint = Color.White
            )
        }
    }
}

@Composable
fun PaymentSuccessDialog(onDismiss: () -> Unit) {
    // Back, an outside tap and the confirm button all call onDismiss, so the caller must remove
    // the dialog from composition there or it stays shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("支付成功", color = Color.White, fontWeight = FontWeight.Bold) },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("确定", color = Color.White) }
        },
        containerColor = Color(0xFF2B1941),
        titleContentColor = Color.White
    )
}

private fun setStringState(
    state: MutableState<String>,
    value: String
) {
    // Writing through the state holder lets any composable reading it recompose with the new
    // value.
    state.value = value
}

private fun setPaymentMethodState(
    state: MutableState<PaymentMethod>,
    value: PaymentMethod
) {
    state.value = value
}

/*
 * Draws the header banner of the membership payment page, and routes a chosen package either to a
 * checkout purchase or to plan selection. MembershipHero stacks a gem illustration, faded on all
 * four edges by alpha masks, beneath a back button, a title and a subtitle. The compact and
 * shortScreen flags shrink the art, the text and the spacing. purchaseOrSelect reads the payment
 * method from the shared MutableState only when it is called, so the purchase uses whatever method
 * is selected at that moment.
 */

// Buys the package through the checkout model when there is one, otherwise selects its plan.
private fun purchaseOrSelect(model: MemberCheckoutModel?, mp: MemberPackage, onPurchased: (Intent) -> Unit, onSelected: (MemberPlan) -> Unit, method: androidx.compose.runtime.MutableState<PaymentMethod>) {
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
