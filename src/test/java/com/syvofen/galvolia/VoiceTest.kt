/*
 * Unit tests for the voice-tuning helpers, covering sanitising and logging a tune, JSON encode and
 * decode with per-field fallback, and switching, resetting and enabling per-voice stores. They
 * also cover folding a long list around a selection, a sample delay line and a silence wait. Each
 * test builds plain values and compares the helpers' results with equality. Several tests check
 * afterwards that the input map is unchanged, so the store helpers are expected to return new maps
 * rather than edit the one passed in.
 */
package com.syvofen.galvolia

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceTest {
    /**
     * The three shared tunes set different fields, so a swap or carry-over between voices shows up
     * as an equality failure.
     */
    private val a = VoiceTune(semis = 3f, gain = 2f, f0 = "fcpe")
    private val b = VoiceTune(semis = -5f, index = 0.8f)
    private val c = VoiceTune(formant = 1.5f, protect = 0.2f)

    @Test fun tuneSanitizesAndLogs() {
        // Every field is out of range: semis 30 clamps to 24, NaN formant and infinite rms fall to
        // 0, formantAlgo 7 becomes 1, index -1 becomes 0, protect 0.9 becomes 0.5, gain -99
        // becomes -24, and the unknown f0 "crepe" returns to the default.
        val t = VoiceTune(semis = 30f, formant = Float.NaN, formantAlgo = 7, index = -1f, protect = 0.9f,
            rms = Float.POSITIVE_INFINITY, gain = -99f, f0 = "crepe").sane()
        assertEquals(VoiceTune(semis = 24f, formantAlgo = 1, index = 0f, protect = 0.5f, gain = -24f), t)
        assertEquals("音高=24.0 共振峰=0.0 共振峰算法=包络 检索=0.0 保护=关 响度跟随=0.0 增益=-24.0dB 音高算法=RMVPE 相位锁定=false", t.logLine())
    }

    @Test fun encodeDecodeRoundTripAndFallbacks() {
        // Positional arguments fill all nine fields, so the round trip covers each one and not
        // just the defaults.
        val t = VoiceTune(1.5f, -2f, 1, 0.4f, 0.1f, 0.6f, 3f, "fcpe", true)
        assertEquals(t, VoiceCfg.decode(VoiceCfg.encode(t)))
        // A NaN semis is written as 0, and every other field appears with its default along with a
        // version key "v".
        assertEquals("{\"v\":1,\"semis\":0,\"formant\":0.0,\"formantAlgo\":0,\"index\":0.3,\"protect\":0.33,\"rms\":0.0,\"gain\":0.0,\"f0\":\"rmvpe\",\"phaseLock\":false}",
            VoiceCfg.encode(VoiceTune(semis = Float.NaN)))
        // missing or wrongly typed fields take the base one by one; out-of-range values are clamped
        assertEquals(b.copy(semis = 24f, gain = 0f), VoiceCfg.decode(" {\"semis\": 40, \"gain\": \"5\", \"x\": [1, {\"y\": null}], \"f0\": \"r\\u006dvpe\"} ", b))
        // Each of these decodes to null: null, blank, a top-level array, an unclosed object, a
        // trailing comma, trailing text, an unterminated string and a truncated literal.
        for (bad in listOf(null, " ", "[1]", "{\"semis\":1", "{\"semis\":1,}", "{} x", "{\"f0\":\"ab}", "nul"))
            assertNull(bad, VoiceCfg.decode(bad))
        // The tune is read from the nested "config" object, and a manifest without one gives null.
        assertEquals(VoiceTune(semis = 2f), VoiceCfg.configFromManifest("{\"name\":\"n\",\"config\":{\"semis\":2}}"))
        assertNull(VoiceCfg.configFromManifest("{\"name\":\"n\"}"))
        // key and voiceOfKey invert each other; an empty name after the prefix, or a different
        // prefix, gives null.
        assertEquals("a", VoiceCfg.voiceOfKey(VoiceCfg.key("a")))
        assertNull(VoiceCfg.voiceOfKey("vcfg:")); assertNull(VoiceCfg.voiceOfKey("x:a"))
    }

    @Test fun switchSavesOutgoingAndLoadsOrCarriesOver() {
        val store = mapOf("A" to a, "B" to b)
        // Switching from A to B stores the live tune c under A and applies B's saved tune, so
        // loaded is true.
        val s = VoiceCfg.switch(store, "A", c, "B")
        assertEquals(mapOf("A" to c, "B" to b), s.store); assertEquals(b, s.apply); assertTrue(s.loaded)
        // A target with no saved tune receives the live tune, which is also stored under its name,
        // and loaded is false.
        val carry = VoiceCfg.switch(store, "A", c, "N")
        assertEquals(mapOf("A" to c, "B" to b, "N" to c), carry.store); assertEquals(c, carry.apply); assertFalse(carry.loaded)
        // Switching to the same voice overwrites its saved tune with the live one.
        val same = VoiceCfg.switch(store, "B", c, "B")
        assertEquals(c, same.store["B"]); assertEquals(c, same.apply); assertTrue(same.loaded)
        assertEquals(mapOf("A" to a, "B" to b), store)
        // switchIf returns null when its flag is false and otherwise behaves like switch.
        assertNull(VoiceCfg.switchIf(false, store, "A", c, "B"))
        assertEquals(b, VoiceCfg.switchIf(true, store, "A", c, "B")?.apply)
        // touchTarget gives the name back only when the flag is true and the predicate accepts it.
        assertEquals("A", VoiceCfg.touchTarget(true, "A") { it in store })
        assertNull(VoiceCfg.touchTarget(true, "N") { it in store }); assertNull(VoiceCfg.touchTarget(false, "A") { true })
    }

    @Test fun resetEnableAndImportRules() {
        val store = mapOf("A" to a, "B" to b)
        val z = VoiceTune(semis = 3f, gain = 2f)
        // Reset keeps semis and gain and drops everything else, which here is a's f0.
        assertEquals(z, VoiceCfg.reset(a))
        // With clearAll only the active voice remains, holding the reset tune; without it the
        // other voices stay; with no active voice and clearAll the map is empty.
        assertEquals(mapOf("A" to z) to z, VoiceCfg.resetStore(store, "A", a, clearAll = true))
        assertEquals(mapOf("A" to z, "B" to b) to z, VoiceCfg.resetStore(store, "A", a, clearAll = false))
        assertEquals(emptyMap<String, VoiceTune>() to z, VoiceCfg.resetStore(store, null, a, clearAll = true))
        // With the flag false the store comes back unchanged, but the reset tune is still
        // returned.
        assertEquals(store to z, VoiceCfg.resetIf(false, store, "A", a, clearAll = true))
        // Enabling a voice that is already saved applies its tune; a new name stores the current
        // tune, applies nothing and becomes active; a null name leaves no active voice.
        val loaded = VoiceCfg.enable(store, "B", c)
        assertEquals(b, loaded.apply); assertTrue(loaded.loaded); assertEquals(store, loaded.store)
        val fresh = VoiceCfg.enable(store, "N", c)
        assertNull(fresh.apply); assertEquals(c, fresh.store["N"]); assertEquals("N", fresh.active)
        assertNull(VoiceCfg.enable(store, null, c).active)
        assertEquals(mapOf("B" to b), VoiceCfg.remove(store, "A"))
        // Nothing stored gives SAVE; tunes that clamp to the same value (24 and 50 both end at 24)
        // give SAME; different tunes give KEEP when disabled and ASK when enabled.
        assertEquals(VoiceCfg.Import.SAVE, VoiceCfg.importAction(null, a))
        assertEquals(VoiceCfg.Import.SAME, VoiceCfg.importAction(VoiceTune(semis = 24f), VoiceTune(semis = 50f), enabled = false))
        assertEquals(VoiceCfg.Import.KEEP, VoiceCfg.importAction(a, b, enabled = false))
        assertEquals(VoiceCfg.Import.ASK, VoiceCfg.importAction(a, b))
        // Applies only when enabled and both names match; exportCfg gives null when disabled.
        assertTrue(VoiceCfg.importApplies(true, "A", "A"))
        assertFalse(VoiceCfg.importApplies(true, "A", "B")); assertFalse(VoiceCfg.importApplies(false, "A", "A"))
        assertNull(VoiceCfg.exportCfg(false, a)); assertEquals(a, VoiceCfg.exportCfg(true, a))
    }

    @Test fun foldKeepsSelectionVisibleAndMapsMoves() {
        val all = (0 until 10).toList()
        // Eight items are all shown; ten fold to the first six; a selection index that does not
        // exist is ignored; expanded shows the whole list.
        assertEquals((0 until 8).toList(), VoiceFold.visible((0 until 8).toList(), 7, false))
        assertEquals(listOf(0, 1, 2, 3, 4, 5), VoiceFold.visible(all, 3, false))
        assertEquals(listOf(0, 1, 2, 3, 4, 5), VoiceFold.visible(all, 42, false))
        assertEquals(all, VoiceFold.visible(all, 8, true))
        // Selecting item 8, which lies past the fold, puts it in the last visible slot in place of
        // 5.
        val shown = VoiceFold.visible(all, 8, false)
        assertEquals(listOf(0, 1, 2, 3, 4, 8), shown)
        // fullMove turns a move between visible rows into full-list positions: rows 2 to 5 give 2
        // to 4, and row 5 (item 8) to row 1 gives 8 to 1; a row past the visible list gives -1 to
        // -1.
        assertEquals(2 to 4, VoiceFold.fullMove(all, shown, 2, 5))
        assertEquals(8 to 1, VoiceFold.fullMove(all, shown, 5, 1))
        assertEquals(-1 to -1, VoiceFold.fullMove(all, shown, 0, 6))
    }

    @Test fun delayLineAndSilenceWait() {
        // A two-sample delay carries its history across calls, reset clears that history, and a
        // zero-length delay passes input straight through.
        val d = FDelay(2)
        val y = FloatArray(3)
        d.process(floatArrayOf(1f, 2f, 3f), y); assertArrayEquals(floatArrayOf(0f, 0f, 1f), y, 0f)
        d.process(floatArrayOf(4f, 5f, 6f), y); assertArrayEquals(floatArrayOf(2f, 3f, 4f), y, 0f)
        d.reset(); d.process(floatArrayOf(7f, 8f, 9f), y); assertArrayEquals(floatArrayOf(0f, 0f, 7f), y, 0f)
        FDelay(0).process(floatArrayOf(5f), y); assertEquals(5f, y[0])
        // 4800 samples at 48000 Hz is 100 ms of buffer: a 500 ms wait comes out as 90, a 50 ms
        // wait is kept, a 5 ms buffer gives 0, and an unknown buffer leaves the wait unchanged.
        assertEquals(90L, rvcSilenceWaitMs(500, 4800, 48000))
        assertEquals(50L, rvcSilenceWaitMs(50, 4800, 48000))
        assertEquals(0L, rvcSilenceWaitMs(50, 240, 48000))
        assertEquals(500L, rvcSilenceWaitMs(500, null, 48000))
    }
}
