/*
 * Renders the membership checkout page inside a brown-themed card and passes the page body to
 * memberPayPageContent. The page first resolves the checkout data, the chosen package, the typed
 * email and the payment method. It then scales layout density to the available width before
 * drawing the body. The state holders and the caller's callbacks are handed down so the content
 * can read and change them. Two small helpers return the current value held by such a state.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.syvofen.galvolia.member.MemberCheckoutModel
import com.syvofen.galvolia.member.MemberPackage
import com.syvofen.galvolia.member.PaymentMethod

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
        onBack: () -> Unit
) {

    // The model is captured once, when this composable first enters composition, because remember
    // is given no key.
    val checkoutModel by remember { mutableStateOf(state) }
    // A null model falls back to the empty model, so later reads of packages and payment options
    // need no null checks.
    val currentCheckoutModel = checkoutModel ?: MemberCheckoutModel.empty()

    val paymentOptions = currentCheckoutModel.paymentOptions

    val packages = currentCheckoutModel.packages
    // A package passed in by the caller wins; otherwise the first listed package is used, and this
    // stays null when the list is empty.
    val selectedPackage = memberPackage ?: packages.firstOrNull()

    // Plain remember keeps the typed email only while this composable stays in composition, not
    // across activity recreation.
    val emailInputState = remember { mutableStateOf("") }

    val paymentMethodState =
            rememberSaveable {
                // The initializer runs once, so the first offered option, or WECHAT_PAY when none
                // are offered, becomes the saved default.
                mutableStateOf(paymentOptions.firstOrNull() ?: PaymentMethod.WECHAT_PAY)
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
                            memberPayPageContent(
                                    scrollState,
                                    isAnnual,
                                    memberPackage,
                                    isLoading,
                                    isPaying,
                                    isCompact,
                                    fontScale,
                                    emailInputState,
                                    onSelectPackage,
                                    currentCheckoutModel,
                                    onPaymentMethod,
                                    isShortHeight,
                                    onBack,
                                    packages,
                                    columnCount,
                                    selectedPackage,
                                    paymentMethodState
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
