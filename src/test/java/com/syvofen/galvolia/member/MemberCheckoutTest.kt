/*
 * Robolectric tests of MemberCheckoutModel and PaymentActivity against a StubServer started and
 * stopped around each test. The helper until pumps the main looper while background work finishes,
 * find and texts walk the view tree, open builds the payment screen, and navigate feeds a URL to
 * the page's web client. The tests cover loading packages and purchasing through an order-status
 * poll, refreshing a cached membership, sending only the matching provider's scheme to its app,
 * and the hint shown when that app cannot be resolved.
 */
package com.syvofen.galvolia.member

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.syvofen.galvolia.store.Membership
import com.syvofen.galvolia.store.VoiceAccess
import com.syvofen.galvolia.stub.StubServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Checkout (MemberCheckoutModel) and the payment page (PaymentActivity) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MemberCheckoutTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer()
    /**
     * Fixed order R1 page, used by the tests that open the payment screen directly.
     */
    private val page = "https://api.galvolia.example/pay/page?rid=R1&pay_mode=2"

    @Before fun start() { server.start() }
    @After fun stop() = server.stop()

    /**
     * Each pass advances 100 ms of looper time and sleeps 10 ms of real time so background replies
     * can arrive; after 15 s of real time check throws "timed out".
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * Depth-first search that returns the first view of the given type, this view included.
     */
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    /**
     * Collects the text of visible views only, and a hidden group hides its whole subtree, so the
     * list matches what is on screen.
     */
    private fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * setup runs the lifecycle to resumed, and idling the looper then runs work posted during it.
     */
    private fun open(url: String, method: PaymentMethod) =
        Robolectric.buildActivity(PaymentActivity::class.java, PaymentActivity.intent(app, "R1", url, method)).setup()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Sends a main-frame GET with a gesture; the result is the client's decision, where true means
     * the page does not load the URL itself.
     */
    private fun WebView.navigate(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun purchaseHandsPaymentPageToLauncherAndUnpaidEndsInToast() {
        val model = MemberCheckoutModel(app)
        model.loadPackages()
        // Loading is asynchronous, so the packages list is only read after the flag clears.
        until { !model.loadingPackages }
        assertEquals(listOf("month", "year", "lifetime"), model.packages!!.map { it.id })
        val launched = mutableListOf<Intent>()
        model.purchase("year", PaymentMethod.Alipay) { launched += it }
        until { launched.isNotEmpty() }
        val intent = launched.single()
        assertEquals(PaymentActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getStringExtra("url")!!.startsWith("https://api.galvolia.example/pay/page?rid="))
        // The model stays busy after handing off the page and waits for onPaymentReturned.
        assertTrue(model.busy)
        // the page returns the order id; the stand-in answers Unpaid to every poll
        val page = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.isFinishing) // the PayTask stand-in took the Alipay page and answered
        val rid = PaymentActivity.returnedOrderId(shadowOf(page).resultIntent)
        // After four status polls all answered Unpaid, the model gives up with a failure toast and
        // no success.
        model.onPaymentReturned(rid)
        until { !model.busy }
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        assertEquals(4, server.log.count { it.endsWith("/order/status") })
        assertFalse(model.paymentSucceeded)
    }

    @Test
    fun refreshMembershipCachesLevelAndExpiry() {
        // a paid member left in the cache (test code only) is replaced by what the service says
        MemberApi.prefs(app).edit().putInt("member_vip_level", 2).putLong("member_end", 4_000_000_000).commit()
        val model = MemberCheckoutModel(app)
        assertEquals(Membership.Active, VoiceAccess.state(app))
        model.refreshMembership()
        until { model.account == MemberInfo(0, 0) }
        assertEquals(MemberInfo(0, 0), cachedMember(app))
        assertEquals(Membership.Guest, VoiceAccess.state(app))
    }

    @Test
    fun paymentPageLoadsAndHandsOffToProviderApp() {
        // A plain http URL and a scheme belonging to the other provider both throw
        // IllegalArgumentException when the intent is built.
        assertThrows(IllegalArgumentException::class.java) { PaymentActivity.intent(app, "R1", "http://evil.example/pay", PaymentMethod.WeChat) }
        assertThrows(IllegalArgumentException::class.java) { PaymentActivity.intent(app, "R1", "weixin://wap/pay", PaymentMethod.Alipay) }
        val controller = open(page, PaymentMethod.WeChat)
        val activity = controller.get()
        val web = activity.window.decorView.find(WebView::class.java)!!
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        // another provider's scheme is refused; WeChat's opens the WeChat app only
        assertTrue(web.navigate("alipays://platformapi/startapp"))
        assertTrue(web.navigate("weixin://wap/pay?rid=R1"))
        // Exactly one activity is started, limited to the WeChat package.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.tencent.mm" to "weixin://wap/pay?rid=R1", started.`package` to started.dataString)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // back from the app: the screen closes with the order id
        controller.pause().resume()
        assertTrue(activity.isFinishing)
        assertEquals("R1", PaymentActivity.returnedOrderId(shadowOf(activity).resultIntent))
    }

    @Test
    fun missingProviderAppShowsHint() {
        // Unresolvable intents now fail, so the WeChat app is not found; the page hides the web
        // view, stays open and shows the install hint.
        shadowOf(app).checkActivities(true)
        val activity = open(page, PaymentMethod.WeChat).get()
        val web = activity.window.decorView.find(WebView::class.java)!!
        assertTrue(web.navigate("weixin://wap/pay?rid=R1"))
        assertEquals(View.GONE, web.visibility)
        assertFalse(activity.isFinishing)
        assertEquals(listOf("返回会员页", "请先安装微信后重试"), activity.findViewById<View>(android.R.id.content).texts())
    }
}
