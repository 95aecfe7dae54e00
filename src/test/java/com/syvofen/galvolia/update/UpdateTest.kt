/*
 * Drives the app update under Robolectric against a local test server. It covers the release
 * check, the Compose update dialog, resumed and failing downloads, the foreground service and its
 * notifications, the install intent, mirror order and the mirror settings page. Updater's state
 * lives in shared flows that outlast a test, so start resets them and stop tears down any
 * activity. The helpers gather Compose semantics nodes from every window root, including dialogs
 * and dropdowns, and click nodes by their text. until polls on the real clock while pumping the
 * main looper, because downloads finish on other threads.
 */
package com.syvofen.galvolia.update

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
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
import androidx.compose.ui.text.AnnotatedString
import com.syvofen.galvolia.Prefs
import com.syvofen.galvolia.rearmComposeFrames
import com.syvofen.galvolia.repo.DownloadNetHint
import com.syvofen.galvolia.stub.ApiError
import com.syvofen.galvolia.stub.DOWNLOAD_HOST
import com.syvofen.galvolia.stub.RELEASE_PATH
import com.syvofen.galvolia.stub.StubServer
import com.syvofen.galvolia.stub.api
import com.syvofen.galvolia.update.Updater.State
import java.io.File
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** The app update against the stand-in server: check, dialog, download, install, mirrors. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class UpdateTest {
    init { rearmComposeFrames() }

    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer()
    /**
     * These are the bytes served for release 1.0.1; each download is compared with them byte for
     * byte.
     */
    private val apk = File("stubs/update/galvolia-1.0.1.apk").readBytes()
    /**
     * This is a getter, so each use reads the shadow of the current NotificationManager.
     */
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var controller: ActivityController<ComponentActivity>? = null
    private val state get() = Updater.state.value

    @Before fun start() {
        server.start()
        // The state is reset to an installed 1.0.0 with no dialog and no forced release, so one
        // test's outcome cannot leak into the next.
        Updater._state.value = State.Latest("1.0.0"); Updater.dialog.value = false; Updater.forced.value = null
        // Tests assert on posted notifications, so the runtime permission to post them is granted
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() {
        server.stop()
        // The null-safe call is needed because only tests that call show create an activity.
        controller?.pause()?.stop()?.destroy()
    }

    private fun show(content: @Composable () -> Unit): ComponentActivity {
        val c = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }
        // One idle pass lets the first composition and layout happen before any semantics query.
        c.get().setContent(content = content); idle(); return c.get()
    }

    /**
     * Flushes Compose snapshot writes so recomposition gets scheduled. It then runs the main
     * looper for 20 ms of its clock so frames and posted work execute.
     */
    private fun idle() { Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Sleeps on the real clock because the work runs off the main thread. After 10 s it fails
        // and reports the current state.
        while (!what()) { assertTrue("timed out; state $state", System.currentTimeMillis() < end); Thread.sleep(20); idle() }
    }

    /**
     * A depth-first search for the first view that implements ViewRootForTest, which is how a
     * Compose host exposes its semantics owner.
     */
    private fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** Semantics of every window: the activity, the dialog, the dropdown. */
    private fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map(g::getRootView) }
        .mapNotNull(::root).onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * Returns the merged text of a node, or an empty list when the node carries no text.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun texts() = nodes().flatMap { it.texts() }
    private fun click(text: String) {
        // Takes the first clickable node with a matching text in window order, so a label shown
        // twice resolves to its first occurrence.
        nodes().first { text in it.texts() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Throws ClassCastException unless the updater currently reports a newer release.
     */
    private fun release() = (state as State.Newer).r
    private fun note(id: Int): Notification? = notes.getNotification(id)
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    /**
     * True only when the tap intent targets MainActivity with open_update set.
     */
    private fun Notification.opensUpdate() = shadowOf(contentIntent).savedIntent.let {
        it.component!!.className == "com.syvofen.galvolia.MainActivity" && it.getBooleanExtra("open_update", false)
    }

    @Test
    fun memberCheckDialogDownloadInstall() {
        // A non-silent check. The server offers 1.0.1, so the state becomes Newer and the dialog
        // flag is raised.
        Updater.check(app, false)
        until { state is State.Newer }
        assertTrue(Updater.dialog.value)
        val activity = show { UpdateDialog() }
        // The heading names 1.0.1, a line shows the current v1.0.0, and the release notes render
        // as bullet lines under the version.
        assertTrue(texts().containsAll(listOf("发现新版本 1.0.1", "当前 v1.0.0", "1.0.1\n• 修复 更新下载的续传\n• 其他改进")))
        click("更新")
        // Waits for both the state and the install button, since the dialog recomposes after the
        // state changes.
        until { state is State.Downloaded && "安装" in texts() }
        val file = (state as State.Downloaded).file
        // The cached file name is the tag, an underscore, then the asset name, placed under
        // cacheDir/updates.
        assertEquals(File(app.cacheDir, "updates/1.0.1_galvolia-1.0.1.apk"), file)
        assertArrayEquals(apk, file.readBytes())
        // Downloading starts UpdateService and stops it again once the file is complete.
        assertEquals(UpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(UpdateService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // the notification opens the app on the update dialog
        assertEquals("新版本 1.0.1 已下载", note(7322)!!.title())
        assertTrue(note(7322)!!.opensUpdate())
        click("安装")
        val install = shadowOf(activity).nextStartedActivity
        // Installing sends ACTION_VIEW with the package-archive MIME type on a FileProvider URI
        // that mirrors the cache path. Read permission is granted so the installer can open it,
        // and reading it back through the resolver proves the URI maps to the downloaded file.
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        assertEquals(Uri.parse("content://com.syvofen.galvolia.fileprovider/updates/1.0.1_galvolia-1.0.1.apk"), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun silentCheckRaisesTheDialogOnlyAsTheRulesSay() = runBlocking {
        // Each silent run clears the dialog flag first, so the return value tells whether this run
        // raised it.
        suspend fun silent(): Boolean { Updater.dialog.value = false; UpdateCheck(app, true).run(); return Updater.dialog.value }
        assertTrue(silent())
        Updater.skip(app, "1.0.1")
        assertFalse(silent())
        Prefs.main(app).edit().remove("update_skip").putBoolean("update_auto", false).commit()
        // With the skip cleared but auto-check off, nothing shows either. The state still holds
        // the newer release, as the next line checks.
        assertFalse(silent())
        assertEquals("1.0.1", release().tag)
        // a forced update shows though auto-check is off and the version skipped
        Updater.skip(app, "1.0.1")
        // The version endpoint now marks 1.0.1 as a forced update.
        server.api("/version/index") { _, _ ->
            JSONObject().put("ver", "1.0.1").put("isupdate", 1).put("forcedupdate", 1).put("desc", "").put("download", "https://$DOWNLOAD_HOST/a.apk")
        }
        assertTrue(silent())
        assertEquals("1.0.1", Updater.forced.value?.tag)
        // no update: Latest, and the forced release is gone
        server.api("/version/index") { _, _ -> JSONObject().put("ver", "1.0.0").put("isupdate", 0) }
        assertFalse(silent())
        assertEquals(State.Latest("1.0.0"), state)
        assertNull(Updater.forced.value)
        // An API error keeps its server message as the failure text in State.Fail.
        server.api("/version/index") { _, _ -> throw ApiError(5000, "服务维护") }
        assertFalse(silent())
        assertEquals(State.Fail("服务维护"), state)
    }

    @Test
    fun dialogCancelSkipAndForcedFailure() {
        // the download waits for the server, so it can be cancelled
        server.route(DOWNLOAD_HOST, "/galvolia-1.0.1.apk") { Thread.sleep(1500); StubServer.Reply(200, "application/octet-stream", apk) }
        runBlocking { UpdateCheck(app, false).run() }
        show { UpdateDialog() }
        click("更新")
        until { "取消下载" in texts() }
        // While the download waits, the dialog shows a speed placeholder and a button to continue
        // in the background.
        assertTrue(texts().containsAll(listOf("测速中…", "后台下载")))
        click("取消下载")
        until { state is State.Newer }
        // Cancelling deletes the partial file and leaves no notification under id 7321.
        assertFalse(File(app.cacheDir, "updates/1.0.1_galvolia-1.0.1.apk").exists())
        assertNull(note(7321))
        idle()
        click("跳过此版")
        assertEquals("1.0.1", Updater.skipped(app))
        // Once the version is skipped, the dialog no longer offers the update button.
        assertFalse("更新" in texts())
        // a forced release whose download failed: failure text and retry, no way out
        Updater.forced.value = release().copy(forced = true)
        Updater._state.value = State.Fail("官方服务器：HTTP 503")
        idle()
        assertTrue(texts().containsAll(listOf("当前版本已停止支持，需要更新后才能继续使用", "下载失败：官方服务器：HTTP 503", "重试")))
        assertFalse("跳过此版" in texts() || "稍后" in texts())
    }

    @Test
    fun downloadResumesServiceNotifiesAndFailureIsReported() = runBlocking {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        val ranges = mutableListOf<String?>()
        server.route(DOWNLOAD_HOST, "/ranged.apk") { call ->
            val from = call.headers.getFirst("Range").also { ranges += it }?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // Sends 206 with the rest of the file for a ranged request, otherwise 200 with the
            // whole body.
            StubServer.Reply(if (from > 0) 206 else 200, "application/octet-stream", apk.copyOfRange(from, apk.size))
        }
        // A .part file that holds the first 40 000 bytes makes fetchTo resume from that offset
        // rather than start over.
        File(dir, "a.apk.part").writeBytes(apk.copyOf(40_000))
        Updater.fetchTo("https://$DOWNLOAD_HOST/ranged.apk", File(dir, "a.apk"), apk.size.toLong()) { _, _, _ -> }
        assertEquals(listOf<String?>("bytes=40000-"), ranges)
        assertArrayEquals(apk, File(dir, "a.apk").readBytes())
        // After completion no .part file is left, only the final file.
        assertFalse(File(dir, "a.apk.part").exists())
        // the static files know no ranges: a stale .part is written over
        File(dir, "b.apk.part").writeBytes(ByteArray(500) { 7 })
        // The plain route ignores Range, so the 500 bytes of sevens are not kept and the result
        // equals the full APK.
        Updater.fetchTo("https://$DOWNLOAD_HOST/galvolia-1.0.1.apk", File(dir, "b.apk"), 0) { _, _, _ -> }
        assertArrayEquals(apk, File(dir, "b.apk").readBytes())

        UpdateCheck(app, false).run()
        val r = release()
        // the foreground service shows the progress notification
        Updater._state.value = State.Downloading(r, 0, 100, "", 0.0)
        Updater.noteText = Triple("官方服务器", 50L, 100L)
        // startCommand runs onStartCommand, which puts the service in the foreground with the
        // progress notification.
        val service = Robolectric.buildService(UpdateService::class.java).create().startCommand(0, 1).get()
        val progress = shadowOf(service).lastForegroundNotification
        assertEquals("正在下载新版本 1.0.1", progress.title())
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("50% · "))

        // the only source fails: Fail, a failure notification, the network hint
        server.route(DOWNLOAD_HOST, "/galvolia-1.0.1.apk") { StubServer.text(503, "busy") }
        // The hint is cleared so the later wait proves that this failure set it.
        DownloadNetHint.show.value = false
        Updater.download(app, r)
        until { note(7322) != null }
        // The failure text is the source name, a colon, then the HTTP status.
        assertEquals(State.Fail("官方服务器：HTTP 503"), state)
        assertEquals("新版本 1.0.1 下载失败", note(7322)!!.title())
        assertTrue(note(7322)!!.opensUpdate())
        assertNull(note(7321))
        until { DownloadNetHint.show.value }
    }

    @Test
    fun publicModeReleaseMirrorsAndPlan() = runBlocking {
        // In the default mode the release comes from the GitHub API route, and the asset name gets
        // the tag as a prefix.
        val r = Updater.fetchRelease(app)!!
        val download = "https://github.com/syvofen/galvolia/releases/download/v1.0.1/galvolia-1.0.1.apk"
        assertEquals(Updater.Release("v1.0.1", r.notes, Updater.Asset("v1.0.1_galvolia-1.0.1.apk", apk.size.toLong(), download)), r)
        // GitHub is down: the user's mirror, then direct, then the first built-in mirror that answers
        server.route("api.github.com", RELEASE_PATH) { StubServer.text(503, "") }
        server.route("github.com", download.removePrefix("https://github.com")) { StubServer.text(503, "") }
        server.route("gh-mirror-1.example", "/$download") { StubServer.text(503, "") }
        Updater.setUserMirrors(app, listOf("https://gh-down.example"))
        server.log.clear()
        assertEquals(r, Updater.fetchRelease(app))
        // After the log is cleared the API is tried first; a built-in mirror then serves the
        // release.
        assertEquals("api.github.com $RELEASE_PATH", server.log.first())
        assertTrue(server.log.any { it.startsWith("gh-mirror-") })
        // downloads: user mirrors, direct, then the built-in mirrors, fastest first, the failing one last
        val plan = Updater.plan(app, download)
        // null stands for a direct GitHub download inside the plan.
        assertEquals(listOf("https://gh-down.example", null, "https://gh-mirror-2.example", "https://gh-mirror-1.example"), plan)
        val file = File(app.cacheDir, "c.apk")
        // plan[2] is the working built-in mirror, and its URL is the mirror base, a slash, then
        // the full download URL.
        Updater.fetchTo(Updater.mirrorUrl(plan[2], download), file, r.asset.size) { _, _, _ -> }
        assertArrayEquals(apk, file.readBytes())
        // always direct: no built-in mirror
        Updater.setMode(app, 1)
        assertEquals(listOf("https://gh-down.example", null), Updater.plan(app, download))
        assertThrows(IOException::class.java) { runBlocking { Updater.fetchRelease(app) } }
        // JUnit needs the test to return Unit, so the runBlocking block ends on Unit rather than
        // on the assertThrows result.
        Unit
    }

    @Test
    fun mirrorPageModeUserMirrorsAndSpeedProbe() {
        Updater.setUserMirrors(app, listOf("https://gh-down.example"))
        show { MirrorPage() }
        fun add(s: String) {
            // Types into the first node that accepts SetText, the address field, then presses the
            // add button.
            nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(s))
            idle(); click("添加")
        }
        // The address is normalized by trimming and lowercasing, keeping the port and path and
        // dropping the trailing slash. It lands second, after the existing mirror.
        add(" HTTPS://Mirror.Example.com:8443/gh/ ")
        assertTrue("2. https://mirror.example.com:8443/gh" in texts())
        add("ftp://mirror.example.com")
        // An invalid scheme shows the format hint instead of adding an entry.
        assertTrue("地址不对，需要 http(s)://域名[/路径]" in texts())
        add("https://mirror.example.com:8443/gh")
        // An address that equals an existing one after normalization is reported as a duplicate.
        assertTrue("已经有了" in texts())
        // click takes the first move-up button it finds, which here swaps the two mirrors.
        click("上移")
        assertEquals(listOf("https://mirror.example.com:8443/gh", "https://gh-down.example"), Updater.userMirrors(app))
        assertTrue(texts().containsAll(listOf("1. https://mirror.example.com:8443/gh", "2. https://gh-down.example")))
        // Deletes the first row, which is now the newly added mirror.
        click("删除")
        assertEquals(listOf("https://gh-down.example"), Updater.userMirrors(app))
        // mode: the dropdown's window polls its position every frame; frames follow the clock from here
        ShadowChoreographer.setPaused(true)
        click("镜像")
        click("始终直连 GitHub")
        // Choosing the always-direct item stores mode 1.
        assertEquals(1, Updater.mode(app))
        assertTrue("始终直连 GitHub" in texts())
        // speed probe: direct, the user's mirror (unreachable), the built-in mirrors
        click("测试全部下载源")
        // Waits for the unreachable mirror's result. The three sources that answer show a speed in
        // B/s.
        until { "不可用" in texts() }
        val t = texts()
        listOf("GitHub 直连", "https://gh-down.example", "https://gh-mirror-1.example", "https://gh-mirror-2.example").forEach { assertTrue(it, it in t) }
        assertEquals(1, t.count { it == "不可用" })
        assertEquals(3, t.count { it.endsWith("B/s") })
    }
}
