/*
 * Runs VoiceStoreModel the way the store screen does, against a StubServer that serves files from
 * its files/voice folder. It covers catalog parsing, retries with a cache fallback, portrait
 * downloads, preview playback, membership-gated download and install, and cancelling queued work
 * when membership is lost. Downloads run off the main thread, so until() and settle() step the
 * main looper with real sleeps in between. member() writes the cached membership, which the model
 * reads only on construction or refreshMembership(). Many checks count entries in server.log to
 * prove each file was fetched once, or never.
 */
package com.syvofen.galvolia.store

import android.content.Context
import android.os.Looper
import com.syvofen.galvolia.MainViewModel
import com.syvofen.galvolia.ModelStore
import com.syvofen.galvolia.Prefs
import com.syvofen.galvolia.VoicePreviewPlayer
import com.syvofen.galvolia.inject.MicInjector
import com.syvofen.galvolia.member.MemberApi
import com.syvofen.galvolia.stub.FILES_HOST
import com.syvofen.galvolia.stub.StubServer
import com.syvofen.galvolia.stub.api
import com.syvofen.galvolia.stub.voiceCatalog
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The voice store's jobs through VoiceStoreModel, as the store screen calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class VoiceStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer()
    /**
     * Source files the server sends; results on the device are compared byte for byte against
     * them.
     */
    private val files = File(server.dir, "files/voice")

    @Before fun start() { server.start() }
    @After fun stop() = server.stop()

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * About 300 ms of looper steps, used before asserting that something did not happen, where no
     * condition exists to wait for.
     */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    // test code alone writes the cached member: level 2 until next month, or a guest
    private fun member(paid: Boolean) = MemberApi.prefs(app).edit()
        .putInt("member_vip_level", if (paid) 2 else 0).putLong("member_end", if (paid) Instant.now().epochSecond + 30 * 86_400 else 0).commit()

    /**
     * Returns the model only after its first catalog load has finished, whether it succeeded or
     * fell back.
     */
    private fun model() = VoiceStoreModel(app).also { vm -> until { !vm.loadingCatalog } }
    /**
     * Counts log lines of the exact form "<FILES_HOST> /voice/<path>", so paths must match the
     * catalog layout exactly.
     */
    private fun requested(path: String) = server.log.count { it == "$FILES_HOST /voice/$path" }
    private fun baseReady() = MainViewModel.BASE_MODELS.all { ModelStore.locate(app, it) != null }
    /**
     * Later model loads get the default catalog, edited by change before it is returned.
     */
    private fun catalog(change: JSONObject.() -> Unit) = server.api("/model/list") { _, _ -> voiceCatalog(files).apply(change) }
    private fun JSONObject.voice(i: Int) = getJSONArray("voices").getJSONObject(i)

    @Test
    fun catalogLoadsRetriesThenFallsBackToItsCache() {
        val vm = model()
        val voices = vm.catalog.voices
        assertEquals(listOf("1" to "清甜少女", "2" to "沉稳大叔"), voices.map { it.id to it.name })
        assertEquals("明亮清甜的少女音", voices[0].tone)
        assertEquals(listOf(12, null), voices.map { it.initialSemitones })
        assertEquals("m000001", voices[0].engineId)
        assertEquals("https://files.example/voice/000001/model.zip", voices[0].archive!!.downloadUrl)
        assertEquals(listOf("hubert_dyn8.onnx", "rmvpe_q8.onnx"), vm.catalog.base.map { it.name })
        // a path that leaves the store root is refused: four requests, then the cached copy
        catalog { voice(0).getJSONObject("preview").put("path", "../000001/preview.wav") }
        val before = server.log.size
        val cached = model()
        // Only requests made after before are counted: four tries at the list, all refused.
        assertEquals(4, server.log.drop(before).count { it.endsWith("/model/list") })
        // The second model shows the catalog the first one saved, equal to the one loaded before
        // the bad path.
        assertEquals(vm.catalog, cached.catalog)
    }

    @Test
    fun portraitsComeFromTheArtworkArchiveOrOneByOneCheckedBySha() {
        val vm = model()
        until { vm.catalog.voices.all { vm.portrait(it) != null } }
        // %06d pads the id to six digits, so id "1" maps to "000001/portrait.png".
        vm.catalog.voices.forEach { assertArrayEquals(File(files, "%06d/portrait.png".format(it.id.toInt())).readBytes(), vm.portrait(it)!!.readBytes()) }
        // One artwork archive request delivered every portrait; no single portrait file was
        // fetched.
        assertEquals(1, requested("artwork.zip"))
        assertEquals(0, requested("000001/portrait.png"))
        // without the archive each portrait is fetched alone; one whose sha256 is wrong is not shown
        File(app.filesDir, "voice_store/images").deleteRecursively()
        // Without the artwork key, portraits come one by one; the second voice gets a sha256 of 64
        // zeros that its file cannot match.
        catalog { remove("artwork"); voice(1).getJSONObject("image").put("sha256", "0".repeat(64)) }
        val one = model()
        until { one.catalog.voices.isNotEmpty() && one.portrait(one.catalog.voices[0]) != null && requested("000002/portrait.png") == 1 }
        // The wrong-hash portrait has already been requested; settle() leaves time for any write
        // it might make before the checks.
        settle()
        assertNull(one.portrait(one.catalog.voices[1]))
        assertFalse(File(app.filesDir, "voice_store/images/000002.webp").exists())
    }

    @Test
    fun previewDownloadsPlaysAndStops() {
        // ShadowMediaPlayer.MediaInfo(500, 0) gives every source a 500 ms duration and no
        // preparation delay, so playback can run to its end.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(500, 0) }
        val vm = model()
        val voice = vm.catalog.voices[0]
        vm.preview(voice)
        // playing is set at once, before the sample has finished downloading.
        assertEquals("1", vm.playing)
        until { VoicePreviewPlayer.position() != null }
        // The sample is cached under a name made from the preview hash, and its bytes match the
        // served preview file.
        val sample = File(app.cacheDir, "voice_samples/${voice.preview.hash}.m4a")
        assertArrayEquals(File(files, "000001/preview.wav").readBytes(), sample.readBytes())
        vm.stopPreview()
        assertNull(vm.playing)
        assertNull(VoicePreviewPlayer.position())
        // tapping the playing voice stops it; a preview that plays to its end clears playing
        vm.preview(voice); until { VoicePreviewPlayer.position() != null }
        // Previewing the voice that is already playing stops it.
        vm.preview(voice)
        assertNull(vm.playing)
        vm.preview(voice); until { VoicePreviewPlayer.position() != null }
        assertEquals("1", vm.playing)
        // 600 ms of looper time passes the 500 ms duration, so completion clears playing without
        // any stop call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertNull(vm.playing)
        // Three plays made one request, so the cached sample was reused.
        assertEquals(1, requested("000001/preview.wav"))
    }

    @Test
    fun prepareDownloadsForMembersThenInstallsWhenNotLive() {
        val vm = model()
        // Voice preparation needs the base models on disk first.
        until(::baseReady)
        val voice = vm.catalog.voices[0]
        // a guest can't prepare
        vm.prepareVoice(voice)
        assertNull(vm.preparationStatus(voice))
        // refreshMembership() is needed for the model to read the newly written cache.
        member(true); vm.refreshMembership()
        assertEquals(Membership.Active, vm.membership)
        vm.prepareVoice(voice)
        assertEquals("下载中", vm.preparationStatus(voice))
        until { vm.isDownloaded(voice) && vm.preparationStatus(voice) == null }
        // Download and install are separate steps: after downloading, the label offers
        // installation and the voice is not yet installed.
        assertEquals("安装音色", vm.preparationLabel(voice))
        // the download ran under the foreground notification, named after the voice
        assertEquals("清甜少女", generateSequence { shadowOf(app).nextStartedService }.last().getStringExtra("name"))
        assertFalse(voice.id in vm.installed)
        // refused while voice changing runs
        val main = MainViewModel(app)
        // Marks live voice changing as running and lets MainViewModel pick up the change. The
        // finally block restores the shared flag so later tests start with it off.
        MicInjector.liveOn = true; main.refreshInjectState()
        try {
            // Refused, so there is nothing to wait for; settle() then confirms no install
            // happened.
            vm.prepareVoice(voice); settle()
            assertFalse(voice.id in vm.installed)
        } finally { MicInjector.liveOn = false; main.refreshInjectState() }
        vm.prepareVoice(voice)
        until { voice.id in vm.installed && vm.preparationStatus(voice) == null }
        // Every entry of the served model zip must appear in ModelStore's internal folder with
        // identical bytes.
        ZipFile(File(files, "000001/model.zip")).use { zip ->
            zip.entries().toList().forEach { assertArrayEquals(zip.getInputStream(it).readBytes(), File(ModelStore.internalDir(app), it.name).readBytes()) }
        }
        // The display name is stored as an alias keyed by the voice's engine id.
        assertEquals("清甜少女", app.getSharedPreferences(Prefs.VOICE_ALIAS, Context.MODE_PRIVATE).getString("m000001", null))
        assertTrue("m000001_stream_qdq.onnx" in main.state.value.liveVoices)
        // kept across a reload and found on disk by a new model
        vm.loadCatalog(); until { !vm.loadingCatalog }
        assertTrue(voice.id in vm.installed)
        val again = model()
        until { voice.id in again.installed }
        assertEquals(1, requested("000001/model.zip"))
        assertEquals(1, requested("base.zip"))
    }

    @Test
    fun losingMembershipCancelsQueuedWork() {
        member(true)
        val gate = CountDownLatch(1)
        // The first voice's archive is held on the latch, so it stays in download while the second
        // voice waits in the queue.
        server.route(FILES_HOST, "/voice/000001/model.zip") {
            gate.await()
            StubServer.Reply(200, "application/zip", file = File(files, "000001/model.zip"))
        }
        val vm = model()
        until(::baseReady)
        val (first, second) = vm.catalog.voices
        vm.prepareVoice(first); vm.prepareVoice(second)
        until { requested("000001/model.zip") == 1 }
        assertEquals("下载中", vm.preparationStatus(first))
        assertEquals("等待中", vm.preparationStatus(second))
        // Losing membership drops the queued second voice at once, while the first download is
        // still blocked.
        member(false); vm.refreshMembership()
        assertEquals(Membership.Guest, vm.membership)
        assertNull(vm.preparationStatus(second))
        // Releasing the latch lets the first download finish; it ends without being kept as
        // downloaded, and the second voice is never requested.
        gate.countDown()
        until { vm.preparationStatus(first) == null }
        settle()
        assertFalse(vm.isDownloaded(first))
        assertEquals(0, requested("000002/model.zip"))
    }
}
