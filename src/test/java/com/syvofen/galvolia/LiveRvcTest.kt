package com.syvofen.galvolia

import com.syvofen.galvolia.stubs.TinyRvcModels
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LiveRvc on the tiny models (see TinyRvcModels): file conversion and the live bench. */
@RunWith(RobolectricTestRunner::class)
class LiveRvcTest {
    private val dir = Files.createTempDirectory("rvc").toFile().also {
        TinyRvcModels.writeBase(it); TinyRvcModels.writeVoice(it, "m000001")
    }

    private fun rvc(tune: VoiceTune, path: LiveRvc.VocPath) =
        LiveRvc({ File(dir, it) }, LiveRvc.Voice("m000001", dir, tune), path)

    private fun tone(hz: Int, s: Double) = ShortArray((48000 * s).toInt()) { (9830 * sin(2 * PI * hz * it / 48000)).toInt().toShort() }

    /** Frequency from zero crossings of [from, to). */
    private fun hz(x: ShortArray, from: Int, to: Int) =
        (from + 1 until to).count { (x[it - 1] < 0) != (x[it] < 0) } / 2.0 * 48000 / (to - from)

    @Test
    fun offlineConversionFollowsTheModels() {
        // 0.8 s of a 150 Hz tone, then 0.4 s of silence; RMVPE stand-in says 220 Hz, +12 semitones.
        val input = tone(150, 0.8) + ShortArray(19200)
        val seen = mutableListOf<Float>()
        val bytes = rvc(VoiceTune(semis = 12f), LiveRvc.VocPath.B50).use { it.convert(input) { p -> seen += p } }!!
        assertEquals(input.size * 2, bytes.size)
        val out = ShortArray(input.size).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        assertEquals(150.0, hz(input, 4800, 33600), 3.0)
        assertEquals(440.0, hz(out, 4800, 33600), 15.0)
        assertEquals(0.5 * 32767, out.copyOfRange(4800, 33600).maxOf { it.toInt() }.toDouble(), 400.0)
        // The silent tail skips the models and stays silent; progress ends at 1.
        assertArrayEquals(ShortArray(9600), out.copyOfRange(input.size - 9600, input.size))
        assertEquals(1f, seen.last())
    }

    @Test
    fun stopCancelsAConversion() {
        rvc(VoiceTune(), LiveRvc.VocPath.STREAM).use { r ->
            assertNull(r.convert(tone(150, 3.0)) { r.stop() })
            assertTrue(!r.running)
        }
    }

    @Test
    fun liveBenchTimesEachGraphAndReplaysInRealTime() {
        val bench = rvc(VoiceTune(), LiveRvc.VocPath.STREAM).use { it.liveBench("cpu", tone(150, 0.9)) }
        assertNotNull(bench.graphMs[LiveRvc.VocPath.STREAM])
        assertNotNull(bench.graphMs[LiveRvc.VocPath.B50])
        assertEquals(300, bench.blockMs)
        assertTrue("rtf ${bench.rtf}", bench.rtf > 0f)
    }
}
