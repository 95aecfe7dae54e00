package com.syvofen.galvolia

import com.syvofen.galvolia.stubs.TinyRvcModels
import galvolia.core.FaissImport
import galvolia.core.FormantEnvShifter
import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules LiveRvc's block loop rests on, and the replay clock behind its buffered live path. */
class LiveRvcRulesTest {
    @Test
    fun pitchShiftsBySemitonesAndCoarsePitchSpansTheMelRange() {
        val f0 = floatArrayOf(0f, 220f, 110f)
        LiveRvc.shiftF0(f0, 12f)
        assertArrayEquals(floatArrayOf(0f, 440f, 220f), f0, 0.01f)
        LiveRvc.shiftF0(f0, -7f)
        assertEquals(440f * 0.6674f, f0[1], 0.1f)
        assertArrayEquals(longArrayOf(1, 1, 255, 255), LiveRvc.coarse(floatArrayOf(0f, 50f, 1100f, 3000f)))
        val c = LiveRvc.coarse(floatArrayOf(100f, 200f, 400f))
        assertTrue(c[0] in 2..c[1] - 1 && c[1] < c[2])
    }

    @Test
    fun indexBlendPullsFramesTowardsTheirNeighboursByRate() {
        val dir = Files.createTempDirectory("idx").toFile()
        val a = FloatArray(8).also { it[0] = 1f }; val b = FloatArray(8).also { it[1] = 1f }
        TinyRvcModels.writeFaissIndex(File(dir, "v.index"), arrayOf(a, b))
        File(dir, "v.index").inputStream().use { FaissImport.convert(it, File(dir, "v.idx")) }
        val idx = AtriIndex.read(File(dir, "v.idx"))
        // A frame near a (and far from b) moves to a by rate: 0 keeps it, 1 replaces it.
        val frame = FloatArray(8).also { it[0] = 0.8f; it[2] = 0.2f }
        val half = frame.copyOf().also { idx.blend(it, 0.5f) }
        val full = frame.copyOf().also { idx.blend(it, 1f) }
        val none = frame.copyOf().also { idx.blend(it, 0f) }
        assertArrayEquals(frame, none, 0f)
        assertEquals(1f, full[0], 0.01f); assertEquals(0f, full[2], 0.01f)
        assertEquals(0.9f, half[0], 0.01f); assertEquals(0.1f, half[2], 0.01f)
    }

    @Test
    fun formantShiftsWithTheEnvelopeAlgorithmAndLoudnessFollowsByRms() {
        val y = FloatArray(9600) { i -> (1..8).sumOf { h -> sin(2 * PI * 150 * h * i / 48000) / h }.toFloat() * 0.2f }
        fun rms(x: FloatArray) = sqrt(x.sumOf { it * it.toDouble() } / x.size).toFloat()
        val env = y.copyOf().also { LiveRvc.post(it, 0f, VoiceTune(formant = 6f, formantAlgo = 1), FormantEnvShifter()) }
        val tailDiff = (4800 until 9600).maxOf { kotlin.math.abs(env[it] - y[it - 1440]) }
        assertTrue("envelope shift changed nothing", tailDiff > 0.02f)
        val loud = y.copyOf().also { LiveRvc.post(it, 0.05f, VoiceTune(rms = 1f), FormantEnvShifter()) }
        assertEquals(0.05f, rms(loud), 1e-4f)
    }

    @Test
    fun replayClockPacesInputOverwritesBacklogAndGivesSilenceCredit() {
        var now = 0L
        val speech = ShortArray(96000) { it.toShort() }
        val clock = RvcReplayClock(speech, capacity = 48000) { now }
        val seen = mutableListOf<ShortArray>()
        val io: LiveRvc.BufferedIo = ReplaySpeechIo(clock, seen::add)
        assertEquals(0, io.pull(1000).size)                  // the first pull starts the clock
        now = 10_000_000L                                     // 10 ms → 480 samples arrived
        assertArrayEquals(ShortArray(100) { it.toShort() }, io.pull(100))
        assertEquals(380, io.queuedInputSamples())
        now = 1_500_000_000L                                  // 72000 arrived, 100 read: 23900 over capacity
        assertEquals(48000, io.queuedInputSamples())
        assertEquals(23900L, io.overwrittenInputSamples())
        assertEquals(24000.toShort(), io.pull(1)[0])
        io.push(ShortArray(4800))
        assertEquals(1, seen.size)
        now += 50_000_000L                                    // 2400 of 4800 played, one block kept back
        assertEquals(1400, io.silencePaceCredit(1000))
        assertEquals(19L, rvcSilenceWaitMs(100L, io.silencePaceCredit(1000), 48000))
        assertEquals(4800, clock.outputSamples)
    }
}
