/*
 * Payment providers, each with intent mode, display label and app package.
 */
package com.syvofen.galvolia.member

enum class PaymentMethod(val mode: Int, val label: String, val packageName: String) {
  Alipay(1, "支付宝", "com.eg.android.AlipayGphone"),
  WeChat(2, "微信", "com.tencent.mm")
}
