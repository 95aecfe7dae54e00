/*
 * Drives the store's pay page composable in a Robolectric activity against a StubServer and checks
 * three flows: choosing a package and paying with an unpaid return, a package load error followed
 * by a retry, and a paid return that closes the page and shows the success dialog. show() composes
 * content in a new activity and rebinds screen, so a timeout reports the texts on display at that
 * moment. node(), click() and texts() read the merged Compose semantics tree found under the
 * window's decor view. start() pauses the choreographer, so every wait goes through idle(), which
 * pushes snapshot changes and advances the main looper by 50 ms. until() repeats idle() for up to
 * 15 s of wall time while server work finishes on other threads.
 */
package com.syvofen.galvolia.store

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.syvofen.galvolia.member.MemberCheckoutModel
import com.syvofen.galvolia.member.PaymentActivity
import com.syvofen.galvolia.member.PaymentMethod
import com.syvofen.galvolia.rearmComposeFrames
import com.syvofen.galvolia.stub.ApiError
import com.syvofen.galvolia.stub.StubServer
import com.syvofen.galvolia.stub.api
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The store's pay page (MemberPayPage) and PaymentSuccessDialog against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PayPageTest {
    /**
     * Runs from init, before the fields below are set and before any composition made by this test
     * instance.
     */
    init { rearmComposeFrames() }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own server and order table; start() and stop() bound its life to
     * the single test.
     */
    private val server = StubServer()

    // The pay button's shine runs forever: frames come only as the test moves the clock.
    @Before fun start() { ShadowChoreographer.setPaused(true); server.start() }
    @After fun stop() = server.stop()

    /** The snapshot watcher that Compose started in an earlier test is stale too: notify by hand. */
    private fun idle() { Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /**
     * Sleeps in real time between looper steps because server replies arrive on other threads.
     * After 15 s the check throws IllegalStateException with the current screen texts.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out on ${screen()}" }
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * Starts empty, so a timeout before show() reports an empty list; show() replaces it with a
     * reader of that activity's texts.
     */
    private var screen: () -> List<String> = { emptyList() }

    /**
     * Each call builds and resumes a new ComponentActivity. The single idle() lets the first
     * composition run before the caller reads anything.
     */
    private fun show(content: @Composable () -> Unit): View {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { content() }
        idle()
        screen = { activity.window.decorView.texts() }
        return activity.window.decorView
    }

    /**
     * Depth-first search for the first ViewRootForTest. A leaf that is not a ViewGroup throws on
     * the cast, and a group with no match throws from firstNotNullOf. runCatching turns both into
     * null, so the search moves on to the next child, and only the top call throws when nothing
     * matches.
     */
    private fun root(view: View): ViewRootForTest = view as? ViewRootForTest
        ?: (view as ViewGroup).let { g -> (0 until g.childCount).firstNotNullOf { runCatching { root(g.getChildAt(it)) }.getOrNull() } }

    /**
     * With merging on, a button's child text is reported on the clickable node itself, which
     * node() needs to match a click target by its text.
     */
    private fun View.nodes() = root(this).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun View.texts() = nodes().flatMap { it.texts() }

    /** The clickable node whose first text starts with [text]. */
    private fun View.node(text: String) =
        nodes().first { n -> n.texts().firstOrNull()?.startsWith(text) == true && SemanticsActions.OnClick in n.config }

    /**
     * Invokes the OnClick action directly rather than sending touches, so disabled styling does
     * not block it. The !! fails if the action carries no lambda. idle() afterwards lets
     * recomposition and effects run.
     */
    private fun View.click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun selectedPlanIsPaidThroughCheckoutAndTheReturnEndsUnpaid() {
        val model = MemberCheckoutModel(app)
        val launched = mutableListOf<Intent>()
        var closed = false
        // launchPayment collects intents instead of starting PaymentActivity, so the test can
        // inspect the intent and replay its return.
        val page = show { MemberPayPage(lifetime = false, onBack = { closed = true }, checkout = model, launchPayment = { launched += it }) }
        // The package list is loaded asynchronously, so nothing is clickable until the yearly
        // label appears.
        until { "年度会员" in page.texts() }
        // the lifetime package is chosen until another is tapped
        assertTrue(page.texts().any { it.startsWith("开通享特权  ¥179.9") })
        // Order of taps matters: the plan is picked first, and the pay button label then changes
        // to the yearly price that the third tap matches.
        page.click("年度会员")
        page.click(PaymentMethod.WeChat.label)
        page.click("开通享特权  ¥69.9")
        until { launched.isNotEmpty() }
        val intent = launched.single()
        assertEquals(PaymentActivity::class.java.name, intent.component!!.className)
        assertEquals(PaymentMethod.WeChat.mode, intent.getIntExtra("pay_mode", 0))
        // Exactly one order on the server shows that the three taps created a single purchase, for
        // the plan picked in the UI.
        val order = server.orders.values.single()
        assertEquals("year", order.packageId)
        // while the order is open nothing more can be bought
        assertTrue(SemanticsProperties.Disabled in page.node("开通享特权").config)
        // The server order keeps its initial status, so the checked return counts as unpaid.
        model.onPaymentReturned(PaymentActivity.returnedOrderId(intent))
        // the checked return frees the button again on the page
        until { SemanticsProperties.Disabled !in page.node("开通享特权").config }
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        // An unpaid return neither calls onBack nor sets paymentSucceeded.
        assertFalse(closed || model.paymentSucceeded)
    }

    @Test
    fun packageFailureShowsReasonAndRetryLoadsAgain() {
        var fail = true
        // Replaces the package route. While fail is true it answers with ApiError 5001 and a
        // message that the page must show verbatim; afterwards it returns an empty list.
        server.api("/order/package") { _, _ -> if (fail) throw ApiError(5001, "套餐维护中") else JSONArray() }
        val model = MemberCheckoutModel(app)
        val page = show { MemberPayPage(lifetime = false, onBack = {}, checkout = model, launchPayment = {}) }
        until { "会员套餐暂时不可用" in page.texts() }
        assertTrue("套餐维护中" in page.texts())
        assertFalse(page.texts().any { it.startsWith("开通享特权") })
        // the service answers again, with nothing on sale to this app
        fail = false
        page.click("刷新套餐")
        until { "会员购买入口暂未对当前应用开放" in page.texts() }
        // Two requests prove the retry fetched again instead of reusing the failed result.
        assertEquals(2, server.log.count { it.endsWith("/order/package") })
    }

    @Test
    fun paidReturnLeavesThePageAndTheDialogAcknowledges() {
        val model = MemberCheckoutModel(app)
        var closed = false
        // The dialog lives in the same composition, so it appears once model.paymentSucceeded
        // flips true and disappears once it is acknowledged.
        show {
            MemberPayPage(lifetime = false, onBack = { closed = true }, checkout = model, launchPayment = {})
            if (model.paymentSucceeded) PaymentSuccessDialog(model::acknowledgePaymentSuccess)
        }
        until { model.packages != null }
        val launched = mutableListOf<Intent>()
        // Calls purchase directly, skipping the UI, because only the return path is under test
        // here.
        model.purchase("month", PaymentMethod.Alipay) { launched += it }
        until { launched.isNotEmpty() }
        // test code alone marks the stand-in's order paid
        server.orders.values.single().status = 2
        model.onPaymentReturned(PaymentActivity.returnedOrderId(launched.single()))
        // closed turns true only when the page calls onBack after a confirmed payment.
        until { closed }
        // The dialog has its own window, so its texts and clicks are read from that window's decor
        // view rather than from the page.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        until { "支付成功" in dialog.texts() }
        dialog.click("确定")
        // Tapping 确定 calls acknowledgePaymentSuccess, which clears the flag and removes the dialog
        // from composition.
        assertFalse(model.paymentSucceeded)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
