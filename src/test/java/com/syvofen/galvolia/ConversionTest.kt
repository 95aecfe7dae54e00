package com.syvofen.galvolia

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import com.syvofen.galvolia.repo.ModelRepo
import com.syvofen.galvolia.stub.StubServer
import com.syvofen.galvolia.stubs.TinyRvcModels
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** Offline conversions on the tiny models (TinyRvcModels): a shared file, a recorded clip, and the FCPE download. */
@RunWith(RobolectricTestRunner::class)
class ConversionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val voice = "m000001" + PthInstall.suffixes[0]

    private fun models() = ModelStore.internalDir(app).also { TinyRvcModels.writeBase(it); TinyRvcModels.writeVoice(it, "m000001") }

    private fun until(what: String, cond: () -> Boolean) {
        repeat(2000) { if (cond()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        fail("timed out: $what (${ShadowToast.getTextOfLatestToast()})")
    }

    private fun tone(hz: Int, rate: Int, s: Double) = ShortArray((rate * s).toInt()) { (9830 * sin(2 * PI * hz * it / rate)).toInt().toShort() }

    /** Frequency from zero crossings over the middle of [x]. */
    private fun hz(x: ShortArray, rate: Int) = (x.size / 4 until x.size * 3 / 4).count { (x[it - 1] < 0) != (x[it] < 0) } / 2.0 * rate / (x.size / 2)

    /** A 16-bit PCM WAV: its rate and channels, and the samples of its first channel. */
    private fun wav(bytes: ByteArray): Triple<Int, Int, ShortArray> {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val ch = b.getShort(22).toInt()
        return Triple(b.getInt(24), ch, ShortArray((bytes.size - 44) / 2 / ch) { b.getShort(44 + it * 2 * ch) })
    }

    /** 44.1 kHz stereo 16-bit PCM WAV, both channels [pcm]. */
    private fun stereoWav(pcm: ShortArray) = ByteBuffer.allocate(44 + pcm.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + pcm.size * 4); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(2); putInt(44100); putInt(44100 * 4); putShort(4); putShort(16)
        put("data".toByteArray()); putInt(pcm.size * 4); pcm.forEach { putShort(it); putShort(it) }
    }.array()

    @Test
    fun fcpeDownloadFromTheModelRepository() {
        val server = StubServer().start()
        try {
            val repos = app.getSharedPreferences(Prefs.REPOS, Context.MODE_PRIVATE)
            val missing = { man: ModelRepo.Manifest? -> runCatching { FcpeStore.download(app, man) {} }.exceptionOrNull() as FcpeStore.Missing }
            assertTrue(missing(ModelRepo.manifest(app)).noRepo)
            // an enabled address without a manifest is skipped: the repositories have no FCPE
            repos.edit().putBoolean("https://files.example/voice/", true).putBoolean("https://repo.example", false).commit()
            assertFalse(missing(ModelRepo.manifest(app)).noRepo)
            repos.edit().putBoolean("https://repo.example", true).commit()
            val seen = mutableListOf<Float>()
            FcpeStore.download(app, ModelRepo.manifest(app)) { seen += it }
            assertTrue(FcpeStore.ready(app))
            assertArrayEquals(File(server.dir, "repo/fcpe_q8.onnx").readBytes(), FcpeStore.file(app)!!.readBytes())
            assertEquals(1f, seen.last())
            FcpeStore.delete(app)
            assertFalse(FcpeStore.ready(app))
        } finally { server.stop() }
    }

    @Test
    fun sharedFileIsConvertedWithProgressAndCancel() {
        models()
        val m = MainViewModel(app)
        // 1.2 s of a 150 Hz tone, 44.1 kHz stereo: the RMVPE stand-in makes it a 220 Hz sine at 48 kHz
        val src = tone(150, 44100, 1.2)
        val input = File(app.cacheDir, "shared tone.wav").apply { writeBytes(stereoWav(src)) }
        m.convertFile(Uri.fromFile(input), voice).join()
        val out = File(app.getExternalFilesDir("output"), "shared tone_m000001.wav")
        val (rate, ch, pcm) = wav(out.readBytes())
        assertEquals(listOf(48000, 1, 57600), listOf(rate, ch, pcm.size))
        assertEquals(150.0, hz(src, 44100), 3.0)
        assertEquals(220.0, hz(pcm, 48000), 8.0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已保存：${out.path}", ShadowToast.getTextOfLatestToast())
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(nm.activeNotifications.isEmpty())

        // a long file: the notification shows progress, and its cancel action stops the conversion
        out.delete()
        input.writeBytes(stereoWav(ShortArray(44100 * 30) { (it * 997 % 20000 - 10000).toShort() }))
        val job = m.convertFile(Uri.fromFile(input), voice)
        until("progress") { nm.activeNotifications.any { "% · 转换中" in it.notification.extras.getCharSequence("android.text").toString() } }
        shadowOf(app).clearStartedServices()
        nm.activeNotifications.single().notification.actions.single { it.title == "取消" }.actionIntent.send()
        Robolectric.buildService(FileVcService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        job.join(5000)
        assertFalse(job.isAlive)
        assertFalse(out.exists())
        assertTrue(nm.activeNotifications.isEmpty())
    }

    @Test
    fun recordAClipAndHearItConverted() {
        models()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var n = 0
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                for (i in 0 until size) a[off + i] = (9830 * sin(2 * PI * 150 * n++ / 48000)).toInt().toShort()
                return size
            }
        })
        val m = MainViewModel(app).apply { refreshModels(); setLiveVoice(voice) }
        m.clipStart()
        until("recorded") { m.state.value.recElapsedMs >= 900 }
        m.clipStop(play = true)
        until("converted") { !m.state.value.clipBusy && m.state.value.qqPendingName != null }
        val (_, _, pcm) = wav(File(app.getExternalFilesDir("qq"), m.state.value.qqPendingName!!).readBytes())
        assertTrue(pcm.size >= 43200)
        assertEquals(220.0, hz(pcm, 48000), 8.0)
        until("playing") { m.state.value.qqPlaying }
        m.stopQqLoop()
        assertFalse(m.state.value.qqPlaying)

        // another voice, tuned an octave up: the last clip is converted again and replaces the pending one
        val first = m.state.value.qqPendingName!!
        val other = "m000002" + PthInstall.suffixes[0]
        TinyRvcModels.writeVoice(ModelStore.internalDir(app), "m000002")
        Prefs.main(app).edit().putBoolean(VoiceCfg.KEY_ENABLED, true).putString(VoiceCfg.key(other), VoiceCfg.encode(VoiceTune(semis = 12f))).commit()
        m.refreshModels(); m.setLiveVoice(other); m.clipReconvertIfStale()
        until("reconverted") { !m.state.value.clipBusy && m.state.value.qqPendingName != first }
        assertEquals(listOf(m.state.value.qqPendingName), app.getExternalFilesDir("qq")!!.list()!!.toList())
        assertEquals(440.0, hz(wav(File(app.getExternalFilesDir("qq"), m.state.value.qqPendingName!!).readBytes()).third, 48000), 15.0)
        ShadowAudioRecord.clearSource()
    }
}
