/*
 * Tests the injection side. RvcPlayout reads fixed frames from a ShortRing, and the tests follow
 * its priming, underruns, deeper targets and slow relaxing back to the configured depth, plus a
 * start hold timed by the mixer clock. They also check that RvcQueueValley tracks a window
 * minimum, that PreviewOrigin and PreviewCapture turn ring counters into stop positions with a
 * named end reason, and how rescue-state text is parsed. Ramp data from pcm lets frame comparisons
 * pin down exactly which ring samples were read.
 */
package com.syvofen.galvolia.inject

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InjectTest {
    /**
     * Consecutive values starting at `from`, so an equal frame proves which ring positions were
     * read.
     */
    private fun pcm(from: Int, n: Int) = ShortArray(n) { (from + it).toShort() }

    @Test fun playoutPrimesRebuffersDeepensAndRelaxes() {
        val ring = ShortRing(4800)
        val p = RvcPlayout()
        val frame = ShortArray(480)
        fun read() = p.read(ring, frame, 960, 960, 1)
        // An empty ring yields no samples, records a startup pad of one 480-sample frame and
        // reports the reason "config".
        assertEquals(0, read()); assertEquals(480L, p.startupPadSamples); assertEquals("config", p.targetReason)
        ring.write(pcm(0, 960), 0, 960)
        // With 960 samples queued the target is met and the first 480 come out in order.
        assertEquals(480, read()); assertArrayEquals(pcm(0, 480), frame)
        assertEquals(480, read())
        ring.write(pcm(960, 200), 0, 200)
        // Only 200 samples remain, so the read is partial, priming is lost and one underrun is
        // counted.
        assertEquals(200, read()); assertFalse(p.primed); assertEquals(1L, p.underruns)
        // the shortfall deepens the next priming target
        ring.write(pcm(1160, 2000), 0, 2000)
        // The shortfall 480 - 200 = 280 becomes extra depth, so the target is 960 + 280 = 1240.
        assertEquals(480, read()); assertEquals(280, p.extraSamples); assertEquals(1240, p.targetSamples)
        assertEquals("rebuffer", p.targetReason); assertArrayEquals(pcm(1160, 480), frame)
        repeat(3) { read() }
        // a second underrun soon after deepens towards the last primed depth, capped at the block
        assertEquals(80, read()); assertEquals(960, p.extraSamples); assertEquals("deeper", p.targetReason)
        ring.write(pcm(0, 2400), 0, 2400)
        var n = 0
        // Writing each frame back keeps the queue depth steady while extra decays; the limit of
        // 100 keeps a regression from looping forever, and stable is reached after 64 reads.
        while (p.targetReason != "stable" && n++ < 100) { read(); ring.write(frame, 0, 480) }
        assertEquals(64, n); assertEquals(0, p.extraSamples); assertEquals(960, p.targetSamples)
        // Changing the last argument from 1 to 2 resets the reason to "config".
        p.read(ring, frame, 960, 960, 2)
        assertEquals("config", p.targetReason)
        // firstSpeechTrimKeep gives 2480 with a last argument of 480 and falls to 960 with 0.
        assertEquals(2480, firstSpeechTrimKeep(5000, 3000, 960, 480))
        assertEquals(960, firstSpeechTrimKeep(5000, 3000, 960, 0))
    }

    @Test fun playoutMeasuredStartHold() {
        val ring = ShortRing(4800)
        ring.write(ShortArray(1920), 0, 1920)
        val p = RvcPlayout()
        // The mixer clock advances 10 ms per read against a 30 ms hold, so three reads give 0 and
        // the fourth gives 480; the pad is 3 × 480 = 1440.
        val got = (0..3).map { p.read(ring, ShortArray(480), 2400, 1920, 0, measuredHoldMs = 30, mixerNs = it * 10_000_000L) }
        assertEquals(listOf(0, 0, 0, 480), got)
        assertTrue(p.usedMeasuredStartup); assertEquals(1440L, p.startupPadSamples)
    }

    @Test fun valleyTracksWindowMinimum() {
        val v = RvcQueueValley()
        val s = 1_000_000_000L
        // Within the first second only -1 comes back; at one second the window minimum 300 is
        // reported, and trimmed(100) lowers it to 200.
        assertEquals(-1, v.observe(0, 500, true))
        assertEquals(-1, v.observe(s / 2, 300, true))
        assertEquals(300, v.observe(s, 800, true))
        v.trimmed(100)
        assertEquals(200, v.observe(s + s / 5, 900, true))
        assertEquals(-1, v.observe(s * 3, 900, true))        // a gap of a whole window starts over
        // With the flag false the result is -1 even at the same time.
        assertEquals(-1, v.observe(s * 3, 900, false))
    }

    @Test fun previewCaptureStopsAtClockTargetOrTail() {
        // Ten samples into a ring of eight overwrite two before three are read and the origin
        // takes its snapshot.
        val mic = ShortRing(8)
        mic.write(pcm(0, 10), 0, 10)
        mic.read(ShortArray(3), 0, 3)
        val origin = PreviewOrigin(1, 7, mic.stats(), 1000)
        mic.trim(2); mic.write(pcm(0, 4), 0, 4)
        val st = mic.stats()
        // The counters after a trim of 2 and a write of 4, as later target and pending values
        // depend on them.
        assertEquals(listOf(14L, 6L, 2L, 3L), listOf(st.written, st.queued, st.overwritten, st.trimmed))
        assertEquals(1106L, origin.target(st, 100))
        val out = ShortRing(32).apply { write(ShortArray(20), 0, 20); read(ShortArray(10), 0, 10) }
        assertEquals(996L, origin.pendingAtMixer(st, out.stats()))
        // An output ring overflowed far past its size gives 0 pending at the mixer.
        assertEquals(0L, origin.pendingAtMixer(st, ShortRing(4).apply { write(ShortArray(1500), 0, 1500) }.stats()))
        // append returns true only on the call that ends the capture, and end names the reason.
        val c = PreviewCapture(10, 5, 0, 0)
        assertFalse(c.append(pcm(0, 4), 4, 7, 0, 0, 0))
        // The release point is the number of samples appended so far, 4.
        c.release(origin, 100, 0); c.release(null, 0, 99)
        assertEquals(4, c.releaseAt)
        assertFalse(c.append(pcm(4, 3), 3, 7, 99, 0, 0))
        // The matching generation 7 and the clock reaching 100 with a loss count of 1 end the
        // capture at 9 samples.
        assertTrue(c.append(pcm(7, 3), 3, 7, 100, 1, 0))
        assertEquals("outputPositionWithLoss", c.end); assertEquals(9, c.length); assertEquals(0L, c.finished.count)
        assertArrayEquals(pcm(0, 9), c.pcm.copyOf(9))
        // Once the capture has finished, further appends return false.
        assertFalse(c.append(pcm(0, 1), 1, 7, 200, 0, 0))
        // without a clock: the estimated tail, cut short by the buffer
        val e = PreviewCapture(3, 4, 0, 0).apply { append(pcm(0, 5), 5, 0, 0, 0, 0); release(null, 0, 4) }
        assertTrue(e.append(pcm(0, 5), 5, 0, 0, 0, 0)); assertEquals("sampleLimit", e.end)
        val f = PreviewCapture(8, 4, 0, 0).apply { release(null, 0, 2) }
        assertTrue(f.append(pcm(0, 5), 5, 0, 0, 0, 0)); assertEquals("estimated", f.end); assertEquals(2, f.length)
        // Passing generation 8 against the origin's 7 ends the capture at once.
        val g = PreviewCapture(8, 4, 0, 0).apply { release(origin, 100, 0) }
        assertTrue(g.append(pcm(0, 1), 1, 8, 0, 0, 0)); assertEquals("generationChanged", g.end)
    }

    @Test fun rescueStateParsingAndPrompt() {
        // Lines without a key or without "=" are dropped, and a value keeps any later "=" as with
        // "ksu=1".
        val r = ModuleRescueInfo.parseRescue("time=t1\nepoch=42\nmode=soft\nbad line\n=x\nmanager=ksu=1\nreason=")
        assertEquals(ModuleRescueInfo.Rescue("t1", 42, "soft", "unknown", "ksu=1", ""), r)
        // A normal mode or blank text gives no rescue.
        assertNull(ModuleRescueInfo.parseRescue("mode=normal")); assertNull(ModuleRescueInfo.parseRescue(" "))
        // The second source is used when the first has an empty mode; both null gives "".
        assertEquals("partial", ModuleRescueInfo.currentMode("mode=", "mode=partial"))
        assertEquals("soft", ModuleRescueInfo.currentMode("mode=soft", null))
        assertEquals("", ModuleRescueInfo.currentMode(null, null))
        // A prompt appears for an epoch newer than the one seen while the mode is not normal.
        assertTrue(ModuleRescueInfo.shouldPrompt(r, 41, "partial"))
        assertFalse(ModuleRescueInfo.shouldPrompt(r, 42, "partial")); assertFalse(ModuleRescueInfo.shouldPrompt(r, 0, "normal"))
        // The mode is taken from the MM_OK line among noise; MM_NOMOD gives null.
        assertEquals("normal", ModuleRescueInfo.parseRestore("noise\nMM_OK mode=normal\n"))
        assertNull(ModuleRescueInfo.parseRestore("MM_NOMOD"))
    }
}
