/*
 * Drives V2App in a Robolectric activity on a tall 400 by 1800 dp screen, the way a user would. It
 * covers page navigation and voice refresh, backup to and restore from zip files picked through
 * the activity-result flow, refusal of a file that is not a backup, and the latency report with
 * its one-tap actions. Each test instance builds a fresh activity and MainViewModel. tearDown
 * resets the shared MicInjector.liveOn and LatencyHelpUi.show flags and destroys the activity.
 * nodes() reads merged semantics from the activity window and every showing dialog, so has() and
 * click() reach dialog content too; waitFor() polls idle() up to 300 times.
 */
package com.syvofen.galvolia.ui2

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.syvofen.galvolia.LatItem
import com.syvofen.galvolia.LatLevel
import com.syvofen.galvolia.LatReason
import com.syvofen.galvolia.LatSample
import com.syvofen.galvolia.LatTip
import com.syvofen.galvolia.LatVerdict
import com.syvofen.galvolia.MainViewModel
import com.syvofen.galvolia.Prefs
import com.syvofen.galvolia.SlowApp
import com.syvofen.galvolia.inject.MicInjector
import com.syvofen.galvolia.rearmComposeFrames
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The general host as a user drives it: pages, backup and restore through the pickers, latency help. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class V2AppTest {
    init { rearmComposeFrames() }

    /**
     * setup() takes the activity through create, start and resume before any test body runs.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()
    private val vm = MainViewModel(activity.application)

    @After fun tearDown() {
        MicInjector.liveOn = false; LatencyHelpUi.show.value = false
        controller.pause().stop().destroy()
    }

    /**
     * V2App gets an empty callback. Five idle rounds let its first effects and the recompositions
     * they trigger settle.
     */
    private fun show() { activity.setContent { V2App(vm) {} }; repeat(5) { idle() } }
    /** The snapshot watcher that Compose started in an earlier test is stale too: notify by hand. */
    private fun idle() { Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * Returns null for leaves and for groups with no Compose root, so nodes() can skip windows
     * that hold no Compose content.
     */
    private fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /**
     * The activity window comes first and dialogs after it, so dialog nodes end the list. Each
     * root is measured and laid out first so freshly composed content has semantics.
     */
    private fun nodes(): List<SemanticsNode> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .mapNotNull { root(it) }.onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * Content descriptions are included so icon-only buttons, such as the refresh icon, can be
     * clicked by name.
     */
    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts() = nodes().flatMap { it.labels() }
    private fun has(s: String) = texts().any { it.contains(s) }

    private fun click(label: String) {
        // lastOrNull prefers a match inside a dialog over the same label on the page underneath.
        // When nothing matches, the error lists every visible text.
        val n = nodes().lastOrNull { label in it.labels() && SemanticsActions.OnClick in it.config }
            ?: throw AssertionError("no $label in ${texts()}")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Gives up after 300 rounds of 20 ms looper time plus a 20 ms sleep, reporting the screen and
     * the latest toast.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) { idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out: $what; on screen ${texts()}; toast ${ShadowToast.getTextOfLatestToast()}")
    }

    @Test
    fun pagesVoicesAndRefresh() {
        show()
        // Labels that the first page shows with no models installed.
        for (t in listOf("本地音色", "还没有音色。从下方仓库下载，或导入模型 zip。", "更多", "备份与恢复", "延迟太高？", "下载镜像", "其他"))
            assertTrue(t, has(t))
        assertTrue(has("还缺基础模型（HuBERT / RMVPE）"))
        // Each entry opens its own page, showing its body and hiding the voice list; 返回 brings the
        // list back.
        for ((entry, body) in listOf("免责声明" to "仅供个人娱乐", "参考与致谢" to "ONNX Runtime", "隐私政策" to "声音不会上传", "下载镜像" to "测试全部下载源")) {
            click(entry)
            assertTrue(body, has(body))
            assertFalse(has("本地音色"))
            click("返回")
            assertTrue(has("本地音色"))
        }
        // models arrive; the refresh icon lists the voice by its alias and drops the missing-base card
        File(activity.filesDir, "models").apply { mkdirs() }.let { d ->
            listOf("hubert_dyn8.onnx", "rmvpe_q8.onnx", "fcpe_q8.onnx", "a.onnx", "b.onnx").forEach { File(d, it).writeBytes(byteArrayOf(1)) }
        }
        activity.getSharedPreferences(Prefs.VOICE_ALIAS, Context.MODE_PRIVATE).edit().putString("a", "小爱").commit()
        click("刷新")
        // Voice a is listed by its alias 小爱 and voice b by its bare name.
        waitFor("voices") { "小爱" in texts() && "b" in texts() }
        assertFalse(has("还缺基础模型") || has("还没有音色"))
        // Only the two voice files are live voices; the base model files are left out.
        assertEquals(listOf("a.onnx", "b.onnx"), vm.state.value.liveVoices)
    }

    /**
     * Answers the next activity-for-result request with RESULT_OK and the uri, as a document
     * picker would.
     */
    private fun pick(uri: Uri) {
        val req = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    @Test
    fun backupOpenPreviewRestoreRestart() {
        val main = Prefs.main(activity)
        // Three main settings plus one repository entry and one alias make five settings in the
        // backup; the voiceprint and the two text files form the file part.
        main.edit().putBoolean("show_lat_num", false).putInt("ai_tune", 2).putStringSet("tags", setOf("x", "y")).commit()
        activity.getSharedPreferences(Prefs.REPOS, Context.MODE_PRIVATE).edit().putBoolean("https://repo.example/m", true).commit()
        activity.getSharedPreferences(Prefs.VOICE_ALIAS, Context.MODE_PRIVATE).edit().putString("a", "小爱").commit()
        val vp = File(activity.filesDir, "voiceprint/me.bin").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(7, 8)) }
        File(activity.filesDir, "tts_library/sub").mkdirs()
        File(activity.filesDir, "tts_library/a.txt").writeText("你好")
        File(activity.filesDir, "tts_library/sub/b.txt").writeText("再见")
        val zip = File(activity.cacheDir, "picked.zip")
        show()

        click("备份与恢复")
        click("备份到文件")
        // The suggested backup file name, passed as EXTRA_TITLE, ends in .zip.
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".zip"))
        pick(Uri.fromFile(zip))
        waitFor("backup") { ShadowToast.getTextOfLatestToast()?.startsWith("备份完成") == true }
        assertTrue(zip.length() > 0)

        // the device changes after the backup
        main.edit().clear().putInt("ai_tune", 3).commit()
        vp.delete()
        File(activity.filesDir, "tts_library/new.txt").writeText("新")

        click("从文件恢复")
        pick(Uri.fromFile(zip))
        waitFor("preview") { has("从备份恢复") }
        // 3 main keys + 1 repository + 1 alias = 5, and the parenthesis counts the last two.
        assertTrue(texts().toString(), has("设置项：5 个（模型仓库 1 个、音色别名 1 个）"))
        assertTrue(has("声纹 1 个文件 · 常用语音 2 个文件"))
        assertFalse(has("来自更新的版本"))
        click("恢复")
        waitFor("restore") { has("恢复完成") }
        assertEquals(2, main.getInt("ai_tune", 0))
        assertEquals(setOf("x", "y"), main.getStringSet("tags", null))
        assertFalse(main.getBoolean("show_lat_num", true))
        assertTrue(vp.readBytes().contentEquals(byteArrayOf(7, 8)))
        // new.txt is gone after the restore, so the library folder is replaced, not merged.
        assertEquals(listOf("a.txt", "sub/b.txt"), File(activity.filesDir, "tts_library").walkTopDown().filter { it.isFile }
            .map { it.relativeTo(File(activity.filesDir, "tts_library")).path }.sorted().toList())
        // The temporary restore folder in the cache is removed once the restore is done.
        assertFalse(File(activity.cacheDir, "restore").exists())
        click("立即重启")
        // Restarting kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun openingSomethingElseThanABackupIsRefused() {
        // A .zip name alone does not pass: the contents are plain text.
        val bad = File(activity.cacheDir, "x.zip").apply { writeText("not a zip") }
        show()
        click("备份与恢复")
        click("从文件恢复")
        pick(Uri.fromFile(bad))
        waitFor("refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("不是有效的备份") == true }
        // After the refusal there is no restore preview, and the backup page stays open.
        assertFalse(has("从备份恢复"))
        assertTrue(has("备份到文件"))
    }

    @Test
    fun latencyCheckReportAndOneTapActions() {
        // The live flag makes the snapshot report live; tearDown resets it.
        MicInjector.liveOn = true
        vm.initAiSettings()
        // Battery level 80 of scale 100 gives 80 %; the temperature extra is in tenths of a degree
        // Celsius, so 315 means 31.5 °C.
        activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100).putExtra("temperature", 315))
        // shl 30 turns GiB into bytes: 3 GiB free out of 8 GiB total.
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { availMem = 3L shl 30; totalMem = 8L shl 30 })
        vm.noteLatency(LatSample(0.6f, 1400, 500, "CPU", foreground = false))
        vm.noteLatency(LatSample(0.3f, 900, 500, "CPU", slowApp = SlowApp("com.example.chat", 12, 1200, 40)))
        // rtf 0.3 in the snapshot shows that the latest sample is used, not the first one.
        val (snap, rep) = fetchLatency(vm)
        assertTrue(snap.live && snap.rtf == 0.3f && snap.totalMemMb != null && snap.batteryPct != null)
        assertEquals(LatVerdict.BUFFER_BOUND, rep.verdict)
        assertEquals(1, rep.fasterTier)   // 0.3 s: 0.3 × 500 / 300 = 0.5 stays under 0.6; 0.25 s would not
        // The report has one finding for every LatItem, in declaration order.
        assertEquals(LatItem.values().toList(), rep.findings.map { it.item })
        assertEquals(listOf(LatReason.BG_WORSE), rep.findings.single { it.item == LatItem.BACKGROUND }.reasons)
        assertEquals(LatLevel.OK, rep.findings.single { it.item == LatItem.RUNTIME }.level)
        // The throttled-app tip comes first because the latest sample names a slow app.
        assertEquals(LatTip.APP_THROTTLED, rep.tips.first())
        assertTrue(rep.tips.containsAll(listOf(LatTip.FASTER_TIER, LatTip.BG_LOCK_RECENTS)))

        // power saving on, battery optimisation in force, a slow chip: compute bound
        val pm = shadowOf(activity.getSystemService(PowerManager::class.java))
        // Power saving is on and battery optimisation stays enforced for this package, so both
        // reasons appear under the power finding in that order.
        pm.setIsPowerSaveMode(true)
        pm.setIgnoringBatteryOptimizations(activity.packageName, false)
        vm.noteLatency(LatSample(0.8f, 1500, 300, "CPU", drops = 2))
        val slow = fetchLatency(vm).second
        assertEquals(LatVerdict.COMPUTE_BOUND, slow.verdict)
        // -1 means no faster tier is offered, and the FASTER_TIER tip is left out.
        assertEquals(-1, slow.fasterTier)
        assertEquals(listOf(LatReason.POWER_SAVE, LatReason.BATTERY_OPT_ON), slow.findings.single { it.item == LatItem.POWER }.reasons)
        assertTrue(slow.tips.containsAll(listOf(LatTip.CHIP_UPGRADE, LatTip.LIGHT_VOICE, LatTip.POWER_SAVE_OFF, LatTip.BATTERY_OPT)))
        assertFalse(LatTip.FASTER_TIER in slow.tips)

        // the dialog, from the settings entry, with its one-tap actions
        vm.noteLatency(LatSample(0.3f, 900, 500, "CPU", slowApp = SlowApp("com.example.chat", 12, 1200, 40)))
        show()
        click("延迟太高？")
        waitFor("check") { has("算力够用") }
        assertTrue(has("调度方式改「自动」"))
        click("省电设置")
        assertEquals("android.settings.BATTERY_SAVER_SETTINGS", shadowOf(activity.application).nextStartedActivity.action)
        click("电池优化设置")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity.application).nextStartedActivity.action)
        pm.setIgnoringBatteryOptimizations(activity.packageName, true)
        // After whitelisting, the report is computed again and the battery optimisation button
        // goes away.
        waitFor("re-check after whitelisting") { has("电池优化设置") == false && has("算力够用") }
        click("调度改自动、积压 3 块")
        // The tap writes scheduling mode 0 and a backlog of 2 into the view model.
        assertEquals(0, vm.aiSchedMode()); assertEquals(2, vm.aiBacklog())
        waitFor("re-check") { has("算力够用") && !has("调度改自动、积压 3 块") }
        click("改用 标准 0.3s")
        // Choosing 标准 0.3s stores ai_tune 1 and closes the dialog.
        assertEquals(1, Prefs.main(activity).getInt("ai_tune", 0))
        assertFalse(LatencyHelpUi.show.value)
        waitFor("closed") { "本机检测" !in texts() }

        // second page: numbers off
        click("延迟太高？")
        // On the dialog's second page, switching to 流畅 / 偏慢 turns latency numbers off both in
        // state and in the stored preference.
        click("还是觉得高")
        click("改为显示流畅 / 偏慢")
        assertFalse(vm.state.value.showLatNum || Prefs.main(activity).getBoolean("show_lat_num", true))
    }
}
