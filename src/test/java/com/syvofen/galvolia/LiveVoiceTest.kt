package com.syvofen.galvolia

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.syvofen.galvolia.inject.InjectHost
import com.syvofen.galvolia.inject.MicInjector
import com.syvofen.galvolia.member.MemberApi
import com.syvofen.galvolia.stub.ShizukuStub
import java.io.File
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast

/** Live voice changing through LiveService and the stand-in injection service, and the floating window. */
@RunWith(RobolectricTestRunner::class)
class LiveVoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val voice = "v1" + PthInstall.suffixes[0]

    @Before
    fun setUp() {
        // no injection service is bound yet in this app
        MicInjector::class.java.getDeclaredField("service").apply { isAccessible = true }.set(MicInjector, null)
        MicInjector.liveOn = false
        // models: the base ones and one voice
        (MainViewModel.BASE_MODELS + voice).forEach { File(ModelStore.internalDir(app), it).writeBytes(ByteArray(64) { i -> i.toByte() }) }
    }

    // test code alone writes a paid member into the cache
    private fun paid() = MemberApi.prefs(app).edit().putInt("member_vip_level", 2)
        .putLong("member_end", Instant.now().plusSeconds(86_400).epochSecond).commit()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun until(what: String, cond: () -> Boolean) {
        repeat(500) { if (cond()) return; idle(); Thread.sleep(10) }
        throw AssertionError("timed out: $what (${ShadowToast.getTextOfLatestToast()})")
    }

    private fun vm() = MainViewModel(app).apply { refreshModels() }

    /** Runs the service that the app last asked to start (Robolectric records the intent only). */
    private fun <T : Service> run(cls: Class<T>, intent: Intent = shadowOf(app).nextStartedService): T {
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
    }

    private fun note() = app.getSystemService(NotificationManager::class.java).activeNotifications.single { it.id == 42 }.notification

    @Test
    fun startAndStopLive() {
        val m = vm()
        paid()
        // Shizuku runs but has not granted this app: the user is told, no model is sent
        ShizukuStub(granted = false).install(app)
        m.toggleLive()
        val denied = run(LiveService::class.java)
        until("not ready") { shadowOf(denied).isStoppedBySelf }
        denied.onDestroy()
        idle()
        assertEquals("请在 Shizuku 的弹窗里允许本应用，再点开始", ShadowToast.getTextOfLatestToast())

        val shizuku = ShizukuStub(granted = true).apply { install(app) }
        m.toggleLive()
        val svc = run(LiveService::class.java)
        until("live") { m.state.value.liveOn }
        val host = shizuku.services.getValue(InjectHost::class.java.name) as InjectHost
        assertEquals(voice, host.target)
        assertEquals(ModelStore.liveNames(app).toSet(), host.dir.list()!!.toSet())
        idle()
        assertEquals("实时变声已开始，等应用录音", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("开启悬浮窗", "停止"), shadowOf(svc).lastForegroundNotification.actions.map { it.title })

        // the notification's float button opens the window (overlay allowed) and the refresh relabels it
        ShadowSettings.setCanDrawOverlays(true)
        svc.onStartCommand(Intent(app, LiveService::class.java).setAction("float"), 0, 2)
        assertTrue(Prefs.main(app).getBoolean("lf_on", false))
        val float = run(LiveFloatService::class.java)
        idle(1300)
        assertEquals("关闭悬浮窗", note().actions[0].title)
        float.onDestroy()

        // the stop button runs the app's stop: injection ends and the service stops
        svc.onStartCommand(Intent(app, LiveService::class.java).setAction("stop"), 0, 3)
        idle()
        assertFalse(m.state.value.liveOn)
        assertNull(host.target)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        svc.onDestroy()

        // a stop while starting: the service comes up, goes foreground and stops without work
        m.toggleLive()
        LiveService.stop(app)
        val early = run(LiveService::class.java)
        assertTrue(shadowOf(early).isStoppedBySelf)
        assertNull(host.target)
        early.onDestroy()

        // stopAll ends a running live voice change
        m.toggleLive()
        val again = run(LiveService::class.java)
        until("live again") { MicInjector.liveOn }
        m.stopAll()
        assertNull(host.target)
        assertFalse(m.state.value.liveOn)
        assertEquals(LiveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        again.onDestroy()
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun wmViews(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private fun window() = wmViews().single()
    private fun text(t: String) = views(window()).filterIsInstance<TextView>().single { it.text == t && it.isShown }
    private fun touch(v: View, action: Int, x: Float, y: Float, down: Long) =
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun floatingWindow() {
        val m = vm()
        // no overlay permission: the settings page opens instead of the window
        m.setLiveFloat(true)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)

        paid()
        ShizukuStub(granted = true).install(app)
        m.refreshInjectState()
        Prefs.main(app).edit().putFloat("lf_panel_alpha", 0.6f).commit()
        m.setLiveFloat(true)
        val svc = run(LiveFloatService::class.java)
        assertTrue(LiveFloatService.running)
        val ball = (window() as ViewGroup).getChildAt(0)
        // a tap opens the panel once the double-tap time has passed (the clock starts near 0: let it pass one)
        idle(1000)
        val t0 = SystemClock.uptimeMillis()
        touch(ball, MotionEvent.ACTION_DOWN, 10f, 10f, t0); touch(ball, MotionEvent.ACTION_UP, 10f, 10f, t0)
        idle(400)
        // the panel fades in to the stored opacity
        assertEquals(0.6f, (window() as ViewGroup).getChildAt(1).alpha, 1e-4f)
        text("耳返").performClick(); text("降噪").performClick()
        assertTrue(m.state.value.liveMonitor); assertTrue(m.state.value.liveAec)
        text(m.voiceLabel(voice)).performClick()
        assertEquals(voice, Prefs.main(app).getString(VoiceCfg.KEY_ACTIVE, null))
        text("AI 变声").performClick()
        assertTrue(LiveService.starting)
        LiveService.stop(app)
        run(LiveService::class.java).onDestroy()
        idle(1100)
        // the stats line joins each segment with U+2060 so that it wraps only between segments
        val stat = views(window()).filterIsInstance<TextView>().map { it.text.toString().replace("\u2060", "") }
        assertTrue(stat.toString(), stat.any { it.startsWith("CPU\u00a0") && it.endsWith("未开始变声") })

        // speaker mode (no injection granted): the record row replaces the toggles
        ShizukuStub(granted = false).install(app)
        m.refreshInjectState()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        idle(1100)
        val rec = text("按住 录一句")
        val t1 = SystemClock.uptimeMillis()
        touch(rec, MotionEvent.ACTION_DOWN, 5f, 500f, t1)
        until("recording") { m.state.value.recording }
        touch(rec, MotionEvent.ACTION_MOVE, 5f, 0f, t1)
        assertEquals("松开取消", rec.text)
        touch(rec, MotionEvent.ACTION_UP, 5f, 0f, t1)
        until("cancelled") { !m.state.value.recording }
        assertNull(m.state.value.qqPendingName)
        text("▶").performClick()
        assertFalse(m.state.value.qqPlaying)

        // drag to the right half: docks right and keeps the height
        touch(ball, MotionEvent.ACTION_DOWN, 10f, 10f, t1)
        touch(ball, MotionEvent.ACTION_MOVE, 700f, 310f, t1)
        touch(ball, MotionEvent.ACTION_UP, 700f, 310f, t1)
        assertTrue(Prefs.main(app).getBoolean("lf_right", false))
        assertTrue(Prefs.main(app).contains("lf_y"))
        // the corner handle: long press, then drag, stores the panel size in dp
        val grip = views(window()).single { it.contentDescription == "调整窗口大小" }
        touch(grip, MotionEvent.ACTION_DOWN, 0f, 0f, t1); grip.performLongClick()
        touch(grip, MotionEvent.ACTION_MOVE, -40f, 400f, t1); touch(grip, MotionEvent.ACTION_UP, -40f, 400f, t1)
        assertTrue(Prefs.main(app).getInt("lf_panel_h", 0) >= 120)
        idle()
        // A+ scales the panel content and rebuilds the window
        text("A+").performClick()
        idle()
        assertEquals(0.9f, Prefs.main(app).getFloat("lf_panel_scale", 0f), 1e-4f)
        assertEquals(0.9f, svc.ps, 1e-4f)

        // a long press on the ball closes the window through the app
        val t2 = SystemClock.uptimeMillis()
        touch((window() as ViewGroup).getChildAt(0), MotionEvent.ACTION_DOWN, 10f, 10f, t2)
        idle(1000)
        svc.onStartCommand(shadowOf(app).nextStartedService.also { assertEquals("hide", it.action) }, 0, 2)
        assertFalse(Prefs.main(app).getBoolean("lf_on", true))
        assertFalse(LiveFloatService.running)
        assertTrue(wmViews().isEmpty())
    }
}
