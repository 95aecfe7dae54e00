/*
 * Shows a provider payment page for a member order and hands the order id back to the caller. The
 * companion builds the launching intent after checking the address, and onCreate checks the extras
 * again, sets the result and loads the page in a WebView with file and content access off. Every
 * main-frame navigation goes through handleAddress. It either lets the page load, lets the Alipay
 * task take it, or opens the provider app. Opening that app sets a flag that onPause, onResume and
 * the saved state use to close this screen when the user comes back.
 */
package com.syvofen.galvolia.member

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.syvofen.galvolia.BuildConfig

class PaymentActivity : Activity() {
  private var web: WebView? = null
  private var loadError: TextView? = null
  /**
   * Copied from leftForProvider in onPause, so only a pause after the provider app was opened
   * makes onResume finish.
   */
  private var pausedForProvider = false
  /**
   * Set once the provider app has started. From then on handleAddress blocks every navigation, and
   * the flag survives recreation through the saved state.
   */
  private var leftForProvider = false

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing pay_mode reads as 0, which matches no entry, so method is null and the screen
    // closes.
    val method = PaymentMethod.entries.firstOrNull { it.mode == intent.getIntExtra("pay_mode", 0) }
    val url = intent.getStringExtra("url")
    val rid = intent.getStringExtra(ORDER_ID)?.takeIf { it.isNotBlank() }
    if (rid == null || method == null || url == null || !allows(url, method)) {
      finish()
      return
    }
    // The result is set before any later finish, so every exit from here on returns the order id,
    // including the recreated case.
    setResult(RESULT_OK, Intent().putExtra(ORDER_ID, rid))
    // After recreation while the user was away in the provider app there is nothing left to show,
    // so the screen closes at once.
    if (savedInstanceState?.getBoolean("left_for_provider") == true) {
      finish()
      return
    }
    // FLAG_SECURE keeps the payment page out of screenshots and the recent-apps preview.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    val pay = if (method == PaymentMethod.Alipay) PayTask(this) else null
    val view = WebView(this).also { web = it }
    view.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
    view.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Main-frame addresses go through handleAddress. Sub-frame requests load only when
        // memberUri accepts them.
        return if (request.isForMainFrame) handleAddress(method, pay, request.url.toString())
        else memberUri(request.url.toString()) == null
      }

      override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame failures swap the page for the message, so a broken sub-resource leaves
        // the page visible.
        if (request.isForMainFrame) showLoadError("支付页面加载失败，请返回后重试")
      }

      override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (request.isForMainFrame) showLoadError("支付页面加载失败，请返回后重试")
      }
    }
    val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    content.addView(Button(content.context).apply {
      text = "返回会员页"
      setOnClickListener { finish() }
    })
    // The error text and the WebView share the weighted space, and showLoadError hides one and
    // shows the other.
    content.addView(TextView(content.context).apply { loadError = this; visibility = View.GONE; gravity = android.view.Gravity.CENTER }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    content.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    setContentView(content)
    // Posting defers the first load until the view is attached, and skips it if the screen has
    // closed in the meantime.
    view.post {
      if (isFinishing || isDestroyed) return@post
      if (!handleAddress(method, pay, url)) {
        val web = memberUri(BuildConfig.MEMBER_WECHAT_REFERER)
        // For WeChat, the address from memberUri(BuildConfig.MEMBER_WECHAT_REFERER) is sent as Referer when there is one.
        if (method == PaymentMethod.WeChat && web != null) view.loadUrl(url, mapOf("Referer" to web.toString()))
        else view.loadUrl(url)
      }
    }
  }

  override fun onResume() {
    // Coming back after a pause that happened once the provider app was open ends the screen, with
    // the result already set.
    super.onResume(); if (pausedForProvider) finish()
  }

  override fun onPause() {
    super.onPause(); pausedForProvider = leftForProvider
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putBoolean("left_for_provider", leftForProvider)
  }

  override fun onDestroy() {
    web?.let { (it.parent as? LinearLayout)?.removeView(it); it.stopLoading(); it.destroy() }
    super.onDestroy()
  }

  // 返回 true 表示地址已被拦截，不交给 WebView 加载。
  private fun handleAddress(method: PaymentMethod, pay: PayTask?, address: String): Boolean {
    // Returning true keeps the WebView from loading. Once the provider app is open, nothing more
    // loads here.
    if (leftForProvider) return true
    if (!allows(address, method)) return true
    // Member addresses load in the WebView unless the Alipay task takes them, and its callback
    // then finishes the screen on the UI thread. With no task, as for WeChat, this returns false.
    if (memberUri(address) != null) return pay?.payInterceptorWithUrl(address, true) { runOnUiThread { if (!isFinishing && !isDestroyed) finish() } } == true
    try {
      // Any other allowed address has a provider scheme and opens only in that provider's app
      // through setPackage.
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)).setPackage(method.packageName)); leftForProvider = true
    } catch (_: ActivityNotFoundException) {
      // If the app is missing, leftForProvider stays false and a hint to install it replaces the
      // page.
      showLoadError("请先安装${method.label}后重试")
    }
    return true
  }

  private fun showLoadError(message: String) {
    if (isFinishing || isDestroyed) return
    web?.visibility = View.GONE
    loadError?.text = message
    loadError?.visibility = View.VISIBLE
  }

  companion object {
    private const val ORDER_ID = "rid"

    fun intent(ctx: Context, rid: String, url: String, method: PaymentMethod): Intent {
      // Throws IllegalArgumentException for an address that allows rejects.
      require(allows(url, method)) { "支付地址无效" }
      return Intent(ctx, PaymentActivity::class.java)
        .putExtra(ORDER_ID, rid)
        .putExtra("url", url)
        .putExtra("pay_mode", method.mode)
    }

    private fun allows(url: String, method: PaymentMethod): Boolean =
      memberUri(url) != null || when (method) {
        PaymentMethod.WeChat -> Uri.parse(url).scheme == "weixin"
        PaymentMethod.Alipay -> Uri.parse(url).scheme in setOf("alipay", "alipays")
      }

    /**
     * A missing or blank id gives null.
     */
    fun returnedOrderId(data: Intent?): String? = data?.getStringExtra(ORDER_ID)?.takeIf { it.isNotBlank() }
  }
}
