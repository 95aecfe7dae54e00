/*
 * Builds the membership pay page body: a scroll area holding the hero, the plan grid and the
 * benefits, with a payment footer pinned below it. Plan cards write the tapped plan's id into
 * selectedPlanIdState. The footer reads and writes paymentMethodState and starts the purchase
 * through onPayClick with the model and the two result callbacks. Members see no grid and no
 * footer, only the hero and the benefits.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvofen.galvolia.R
import com.syvofen.galvolia.member.MemberCheckoutModel
import com.syvofen.galvolia.member.MemberPackage
import com.syvofen.galvolia.member.PaymentMethod

// Body of the pay page: a scrollable part with the membership hero, the plan grid and the benefits,
// followed by the payment footer below it.
@Composable
private fun MemberPayPageContent(
    scrollState: ScrollState,
    isMember: Boolean,
    currentPackage: MemberPackage?,
    isEnabled: Boolean,
    showRates: Boolean,
    showSavings: Boolean,
    widthRatio: Float,
    paymentMethodState: MutableState<PaymentMethod>,
    onPurchaseSuccess: (String) -> Unit,
    model: MemberCheckoutModel?,
    onPurchaseFailure: (String) -> Unit,
    isCompact: Boolean,
    onHeroAction: () -> Unit,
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
                isMember = isMember,
                showSavings = showSavings,
                isCompact = isCompact,
                onHeroAction = onHeroAction,
            )
            if (!isMember) PurchaseTicker()
            Column(modifier = Modifier.padding(horizontal = 14.dp)) {
                if (!isMember) {
                    Spacer(Modifier.height(if (isCompact) 8.dp else 4.dp))
                    // The retry button shows only once loading is finished and either the load
                    // failed or the list came back empty. A null model or null packages makes both
                    // checks false, so no button appears.
                    if (model?.loadingPackages == false && (model.packageLoadFailed || model.packages?.isEmpty() == true)) {
                        // remember(model) keeps the same function reference across recompositions
                        // while the model is unchanged, so the button's onClick stays stable.
                        val onRetry = remember(model) { model::retryLoadAction }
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
                                    val planProgress = if (showRates) MemberPlan.valueOf(plan.id).rate
                                    else if (plan == selectedPackage) MemberPlan.Lifetime.rate
                                    else plan.savingsLabel()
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
                                            planProgress,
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
                Spacer(Modifier.height(if (isCompact) 17.dp else 23.dp))
                // A widthRatio of 1.4 or more gives 2 benefit columns, and anything lower gives 4.
                // For example, 1.5 gives 2 and 1.0 gives 4.
                MembershipBenefits(
                    colCount = if (widthRatio >= 1.4f) 2 else 4,
                    isCompact = isCompact,
                )
                Spacer(Modifier.height(8.dp))
            }
        }
        // The footer needs a current package to price and pay for, and it is hidden for members.
        if (!isMember && currentPackage != null) {
            val method = paymentMethodState.value
            // Savings show in the footer only on wide layouts, the same 1.4 threshold that picks 2
            // benefit columns.
            val footerSavings = showSavings && widthRatio >= 1.4f
            // onPayClick receives the state holder itself, not the method value read above, along
            // with the model and both result callbacks.
            PaymentFooter(
                selectedPackage = currentPackage,
                method = method,
                isEnabled = isEnabled,
                showRates = showRates,
                showSavings = footerSavings,
                onMethodSelected = { paymentMethodState.value = it },
                onPayClick = {
                    onPayClick(
                        model = model,
                        currentPackage = currentPackage,
                        onPurchaseFailure = onPurchaseFailure,
                        onPurchaseSuccess = onPurchaseSuccess,
                        paymentMethodState = paymentMethodState,
                    )
                },
            )
        }
    }
}
