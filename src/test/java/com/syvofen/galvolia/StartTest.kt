package com.syvofen.galvolia

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.syvofen.galvolia.inject.InjectHost
import com.syvofen.galvolia.store.VoiceAccess
import com.syvofen.galvolia.stub.FILES_HOST
import com.syvofen.galvolia.stub.ShizukuStub
import com.syvofen.galvolia.stub.StubServer
import com.syvofen.galvolia.stub.api
import com.syvofen.galvolia.stub.voiceCatalog
import com.syvofen.galvolia.stubs.TinyRvcModels
import java.io.File
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The app from its start (MainActivity, the store host and what it opens) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = StubServer()

    private var shown: android.app.Activity? = null

    @Before fun start() {
        server.start()
        app.filesDir.deleteRecursively(); app.cacheDir.deleteRecursively()
        ShadowChoreographer.setPaused(false)
        // native graphics look up their JNI classes on first use; from a worker thread that lookup fails
        android.graphics.BitmapFactory.decodeFile(File(server.dir, "files/voice/000001/portrait.png").path)
        // process-wide statics outlive a test here: the log file and FileProvider's roots follow this test's data dir
        L::class.java.getDeclaredField("file").apply { isAccessible = true }.set(L, null)
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // and the lifecycle library's view model factory would keep the first test's Application
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
    @After fun stop() = server.stop()

    private fun pump(ms: Long = 50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Thread.sleep(5) }
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out: $what; on screen: ${texts()} ${ShadowToast.getTextOfLatestToast()}" }; pump() }
    }

    // the shown activity's windows (its dialogs included), in the order they were added
    @Suppress("UNCHECKED_CAST")
    private fun roots() = (WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        .get(WindowManagerGlobal.getInstance()) as List<View>).flatMap { composeRoots(it) }
        .filter { r -> generateSequence(r.view.context) { (it as? android.content.ContextWrapper)?.baseContext }.any { it === shown } }
    private fun composeRoots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v)
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } }.orEmpty()
    private fun nodes() = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    private fun texts() = nodes().flatMap { it.labels() }
    private fun click(label: String) {
        val node = nodes().last { SemanticsActions.OnClick in it.config && label in it.labels() }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }
    private fun back(c: ActivityController<MainActivity>) { c.get().onBackPressedDispatcher.onBackPressed(); pump() }
    /** The pay page animates without end: frames then come only as the clock moves, or idling never ends. */
    private fun onPayPage(c: ActivityController<MainActivity>, open: String) {
        ShadowChoreographer.setPaused(true)
        click(open)
        assertTrue(texts().toString(), "开通会员" !in texts() && "升级超级会员" !in texts())
        back(c)
        ShadowChoreographer.setPaused(false)
    }

    /** Starts the app as the launcher does and waits for the store home with the stand-in's catalog. */
    private fun launch(intent: Intent? = null, home: String = "清甜少女"): ActivityController<MainActivity> =
        rearmComposeFrames().let { Robolectric.buildActivity(MainActivity::class.java, intent).setup() }.also { shown = it.get(); until("home") { home in texts() } }

    private fun paid() = server.api("/member/ini") { _, _ ->
        JSONObject().put("vip_level", 2).put("end_time", Instant.now().epochSecond + 30 * 86_400)
    }

    @Test fun startShowsTheSplashThenTheStoreHomeWithTheCatalog() {
        rearmComposeFrames()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        shown = c.get()
        until("home") { listOf("热门音色", "清甜少女", "沉稳大叔", "首页", "音色", "我的").all { it in texts() } }
        assertFalse("趣味变声，随心切换" in texts())
        // the system splash handed over to the app theme, and the first frame cleared the launch guard
        assertEquals(R.style.Theme_MicMask, shadowOf(c.get()).callGetThemeResId())
        assertEquals(0, app.getSharedPreferences("crash_guard", 0).getInt("pending_launches", -1))
        assertTrue(server.log.any { it.endsWith("/model/list") })
        // a scene card lists the voices of its category
        click("游戏变声")
        assertTrue(texts().toString(), "沉稳大叔" in texts() && "清甜少女" !in texts())
    }

    @Test fun sharedFilesOpenTheDialogThatConvertsOrCancels() {
        ModelStore.internalDir(app).let { TinyRvcModels.writeBase(it); TinyRvcModels.writeVoice(it, "m000001") }
        val a = Uri.parse("content://files/a.wav"); val b = Uri.parse("content://files/b.wav")
        val c = launch(Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, a))
        assertTrue("打开分享的文件" in texts() && "a.wav" in texts())
        click("取消")
        assertFalse("打开分享的文件" in texts())
        assertEquals(emptyList<Uri>(), SharedIn.uris.value)
        c.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/wav").putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(a, b)))
        pump()
        assertTrue("a.wav\nb.wav" in texts())
        click("取消")
        c.newIntent(Intent(Intent.ACTION_VIEW, b)); pump()
        assertEquals(listOf(b), SharedIn.uris.value)
        c.newIntent(Intent(Intent.ACTION_MAIN)); pump()
        assertEquals(listOf(b), SharedIn.uris.value)
        click("取消")
        // 变声: the shared file, converted with the local voice (named by its catalog alias), lands in output
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(server.dir, "files/voice/000001/preview.wav").absoluteFile))); pump()
        click("变声")
        assertEquals(emptyList<Uri>(), SharedIn.uris.value)
        val out = File(app.getExternalFilesDir("output"), "preview_清甜少女.wav")
        until("converted") { out.length() > 44 }
    }

    @Test fun libraryReloadsPicksPreviewsAndStopsAndAGuestIsSentToPay() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // the store first lists no voices: the library offers a reload
        var empty = true
        val files = File(server.dir, "files/voice")
        server.api("/model/list") { _, _ -> voiceCatalog(files).apply { if (empty) put("voices", org.json.JSONArray()) } }
        val c = launch(home = "热门音色")
        click("音色")
        until("reload offered") { "重新加载音色" in texts() }
        empty = false
        click("重新加载音色")
        until("catalog") { "清甜少女" in texts() }
        click("清甜少女")
        assertTrue("试听" in texts() && "开通会员" in texts())
        click("试听")
        until("preview") { "正在试听：清甜少女" in texts() }
        click("停止试听")
        assertFalse("正在试听：清甜少女" in texts())
        // a guest's way to a voice is the pay page; back returns to the voice
        click("清甜少女")
        onPayPage(c, "开通会员")
        assertTrue("开通会员" in texts())
    }

    @Test fun aMemberPreparesAVoiceThenPicksIt() {
        paid()
        val gate = java.util.concurrent.CountDownLatch(1)
        server.route(FILES_HOST, "/voice/000001/model.zip") { gate.await(); StubServer.Reply(200, "application/zip", file = File(server.dir, "files/voice/000001/model.zip")) }
        launch()
        click("音色")
        assertFalse(texts().toString(), "会员" in texts())     // every voice can be picked: no badge
        click("清甜少女")
        assertTrue(texts().toString(), "下载音色" in texts())
        click("下载音色")
        until("badge on the voice being prepared") { "会员" in texts() }
        gate.countDown()
        until("downloaded") { "安装音色" in texts() }
        click("安装音色")
        until("installed") { "已安装" in texts() }
        click("关闭")
        click("清甜少女")
        assertFalse(texts().toString(), "已安装" in texts())     // picked, no dialog
    }

    @Test fun profileShowsTheDeviceNumberAndTheMembershipCardLeadsToPay() {
        val c = launch()
        click("我的")
        val number = texts().single { it.startsWith("设备号：") }.removePrefix("设备号：")
        assertTrue(number.isNotBlank() && "升级超级会员" in texts())
        click("复制设备号")
        assertEquals(number, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        onPayPage(c, "立即升级 ›")
        assertTrue("升级超级会员" in texts())
    }

    @Test fun anUpdateNotificationOpensTheDialogOnTheStoreHome() {
        // with the silent check's own dialog turned off, only the notification's open_update shows it
        Prefs.main(app).edit().putBoolean("update_auto", false).commit()
        launch(Intent(app, MainActivity::class.java).putExtra("open_update", true))
        until("update dialog") { texts().any { it.startsWith("发现新版本") } }
        assertTrue("热门音色" in texts())
    }

    /** Runs the last service of its kind that the app asked to start (Robolectric records the intent only). */
    private fun <T : android.app.Service> run(cls: Class<T>): T =
        generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == cls.name }
            .let { Robolectric.buildService(cls, it).create().startCommand(0, 1).get() }

    @Test fun settingsStartLiveVoiceChangingAndItsFloatingWindow() {
        val voice = "v1" + PthInstall.suffixes[0]
        (MainViewModel.BASE_MODELS + voice).forEach { File(ModelStore.internalDir(app), it).writeBytes(ByteArray(64)) }
        val shizuku = ShizukuStub(granted = true).apply { install(app) }
        ShadowSettings.setCanDrawOverlays(true)
        val c = launch()
        click("我的"); click("设置")
        assertTrue(listOf("本地音色", "AI 变声", "更多", "备份与恢复").all { it in texts() })
        // a guest stops at the access checks: nothing runs, and the window row does not say it is open
        click("AI 变声"); run(LiveService::class.java).onDestroy()
        click("开启悬浮窗"); run(LiveFloatService::class.java)
        pump()
        assertTrue(texts().toString(), "未开始变声" in texts() && "开启悬浮窗" in texts())
        assertTrue(shizuku.services.isEmpty())

        paid(); c.pause().resume()
        until("member") { VoiceAccess.allowed(app) }
        click("AI 变声")
        val svc = run(LiveService::class.java)
        until("live") { "运行中，点此停止" in texts() }
        val host = shizuku.services.getValue(InjectHost::class.java.name) as InjectHost
        assertEquals(voice, host.target)
        click("开启悬浮窗"); run(LiveFloatService::class.java)
        pump()
        assertTrue(LiveFloatService.running && "关闭悬浮窗" in texts())
        // a second tap stops it
        click("AI 变声")
        assertTrue("未开始变声" in texts() && host.target == null)
        svc.onDestroy()

        // started again, the store home shows it running; its 停止 ends it and the row goes away
        click("AI 变声"); val again = run(LiveService::class.java)
        until("live again") { "运行中，点此停止" in texts() }
        // (a member's badge on the profile page, passed on the way, animates without end)
        ShadowChoreographer.setPaused(true); back(c); click("首页"); ShadowChoreographer.setPaused(false)
        assertTrue("正在变声" in texts())
        click("停止")
        again.onDestroy(); pump()
        assertFalse("正在变声" in texts() || host.target != null)
    }

    @Test fun runtimePanelBenchesTheLocalVoice() {
        val dir = File(app.filesDir, "models").apply { mkdirs() }
        TinyRvcModels.writeBase(dir); TinyRvcModels.writeVoice(dir, "m000001")
        launch()
        click("我的"); click("调试工具")
        assertTrue("本地音色 1 个" in texts())
        click("实时测速")
        until("bench") { texts().any { "实时率" in it } }
        assertTrue(texts().any { it.startsWith("STREAM ") && "B50 " in it })
    }

    @Test fun shizukuInstallerOpensTheSystemInstallerWithTheBundledApk() {
        val c = launch()
        click("我的"); click("调试工具")
        assertTrue("未安装" in texts())
        click("安装 Shizuku")
        until("installer") { shadowOf(app).peekNextStartedActivity() != null }
        val apk = File(app.cacheDir, "bundled_installer/shizuku.apk")
        assertTrue(apk.readBytes().contentEquals(app.assets.open("shizuku.apk").readBytes()))
        val install = shadowOf(app).nextStartedActivity
        assertEquals("content://com.syvofen.galvolia.fileprovider/bundled_installer/shizuku.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "moe.shizuku.privileged.api" })
        c.pause().resume(); pump()
        assertTrue("已安装" in texts())
    }

    @Test fun launchesThatNeverDrewSendTheUserToTheCrashPage() {
        app.getSharedPreferences("crash_guard", 0).edit().putInt("pending_launches", 2).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, open.component!!.className)
        assertEquals("prompt", open.getStringExtra("mode"))
        L.w("最后一行日志")
        val crash = Robolectric.buildActivity(CrashActivity::class.java, open).setup().get()
        fun button(label: String) = (0 until (crash.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).childCount)
            .map { (crash.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(it) }
            .single { it is android.widget.Button && it.text == label }
        button("分享日志").performClick()
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.syvofen.galvolia.crashlog", uri.authority)
        assertTrue(app.contentResolver.openInputStream(uri)!!.reader().readText().contains("最后一行日志"))
        button("安全模式启动").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // the next launch goes ahead, in safe mode
        assertFalse(CrashGuard.onLaunch(app))
        assertTrue(CrashGuard.safeMode)
    }
}
