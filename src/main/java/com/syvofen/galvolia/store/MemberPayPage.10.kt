/*
 * Renders two pieces of the membership purchase screen: a tappable agreement line and a
 * payment-method row. The agreement composable resolves a link once, then builds annotated text
 * whose link either opens that URL or sets saved state that shows an explanatory dialog, whose
 * wording depends on the offline flag. The payment row is stateless and radio-like: the caller
 * owns which method is selected and supplies the modifier and the selection callback.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.R
import com.syvofen.galvolia.member.PaymentMethod
import com.syvofen.galvolia.BuildConfig
import com.syvofen.galvolia.member.memberUri

/**
 * Muted text colour, used here for the dialog body.
 */
private val mutedWhite = Color(0xFFC8BAD5)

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
