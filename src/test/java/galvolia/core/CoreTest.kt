/*
 * Checks the core signal and data helpers against direct reference computations. The mixed-radix
 * FFT, the real FFT and the DCT-I are held to naive sums; the formant shifter is judged by the
 * strongest harmonic of a synthetic voice. Small DSP helpers are checked on a few samples, faiss
 * IVF index streams are converted into an ATRIIDX1 file, and CPU topology is read from fake sysfs
 * text. Streams are built by hand in little-endian order with Le, and the output file is read back
 * with atri.
 */
package galvolia.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTest {
    /**
     * A naive O(n²) complex DFT with the e^(-2πikt/n) kernel. It is the reference that every
     * transform result must match within 1e-9.
     */
    private fun dft(x: DoubleArray, y: DoubleArray): Pair<DoubleArray, DoubleArray> {
        val n = x.size
        val re = DoubleArray(n); val im = DoubleArray(n)
        for (k in 0 until n) for (t in 0 until n) {
            val a = -2 * PI * k * t / n
            re[k] += x[t] * cos(a) - y[t] * sin(a); im[k] += x[t] * sin(a) + y[t] * cos(a)
        }
        return re to im
    }

    /**
     * A deterministic test signal; the seed changes its frequency and phase, so the real and
     * imaginary inputs differ.
     */
    private fun signal(n: Int, seed: Int) = DoubleArray(n) { sin(0.7 * it * seed + seed) + 0.3 * cos(1.9 * it) }

    @Test fun mixedFftMatchesDirectDft() {
        // The sizes cover 1, the primes 3 and 5, and products of 2, 3 and 5. forward transforms
        // the arrays in place.
        for (n in listOf(1, 2, 3, 5, 8, 12, 60, 90)) {
            val re = signal(n, 1); val im = signal(n, 2)
            val (er, ei) = dft(re, im)
            MixedFft(n).forward(re, im)
            assertArrayEquals("n=$n", er, re, 1e-9); assertArrayEquals("n=$n", ei, im, 1e-9)
        }
        // 14 contains the factor 7, and MixedFft rejects that size.
        assertThrows(IllegalArgumentException::class.java) { MixedFft(14) }
    }

    @Test fun realFftAndDct1MatchDirectSums() {
        val n = 24
        val x = signal(n, 3)
        val (er, ei) = dft(x, DoubleArray(n))
        // A real FFT of 24 points gives 13 bins, 0 through n/2.
        val re = DoubleArray(n / 2 + 1); val im = DoubleArray(n / 2 + 1)
        val fft = RealFft(n)
        fft.forward(x, re, im)
        assertArrayEquals(er.copyOf(n / 2 + 1), re, 1e-9); assertArrayEquals(ei.copyOf(n / 2 + 1), im, 1e-9)
        val back = DoubleArray(n)
        // The inverse returns the input exactly, so it already includes the 1/n scaling.
        fft.inverse(re, im, back)
        assertArrayEquals(x, back, 1e-9)
        // DCT-I over m + 1 points
        val m = 12
        val v = signal(m + 1, 4)
        val out = DoubleArray(m + 1)
        Dct1(m).transform(v, out)
        for (k in 0..m) {
            // The reference DCT-I weights the two end points by one half, signs the last one by
            // (-1)^k, and uses cos(πik/m) for the interior terms.
            var s = 0.5 * (v[0] + (if (k % 2 == 0) 1 else -1) * v[m])
            for (i in 1 until m) s += v[i] * cos(PI * i * k / m)
            assertEquals("k=$k", s, out[k], 1e-9)
        }
    }

    private fun sq(v: Double) = v * v

    /** Harmonics of 200 Hz up to 7.8 kHz under one formant at 1 kHz (harmonic 5). */
    private val voice = FloatArray(16000) { t ->
        (1..39).sumOf { h -> sin(2 * PI * 200 * h * t / 16000) * (exp(-sq((200 * h - 1000) / 500.0)) + 0.02) }.toFloat() * 0.3f
    }

    /** The strongest 200 Hz harmonic in the second half second. */
    private fun peak(x: FloatArray) = (1..39).maxBy { h ->
        var r = 0.0; var i = 0.0
        // Correlates with the harmonic's cosine and sine over samples 8000 to 15999, after the
        // shifter has settled. The squared magnitude is that harmonic's power.
        for (t in 8000 until 16000) { val a = 2 * PI * 200 * h * t / 16000; r += x[t] * cos(a); i += x[t] * sin(a) }
        r * r + i * i
    }

    /**
     * A fresh shifter is made for each call. The voice is processed in place in blocks of 160
     * samples, 10 ms at 16 kHz.
     */
    private fun shifted(semis: Float) = FormantEnvShifter(16000).let { fx ->
        val out = voice.copyOf()
        fx.setSemitones(semis)
        for (o in out.indices step 160) fx.process(out, o, 160)
        fx to out
    }

    @Test fun formantShiftMovesEnvelopeKeepsPitchAndBypassesOnSilence() {
        // Unshifted, harmonic 5 at 1 kHz is the strongest, right under the formant.
        assertEquals(5, peak(voice))
        val (fx, up) = shifted(12f)
        assertTrue(fx.active)
        assertTrue(peak(up) in 8..11)            // formant near 2 kHz, still on the 200 Hz harmonics
        // A shift of -12 semitones halves the formant to about 500 Hz, which lands on harmonic 2
        // or 3.
        assertTrue(peak(shifted(-12f).second) in 2..3)
        fx.setSemitones(0f)
        // Silence over four FFT lengths at zero shift makes the shifter inactive.
        val quiet = FloatArray(4 * fx.nFft)
        for (o in quiet.indices step 160) fx.process(quiet, o, 160)
        assertFalse(fx.active)
        val dry = voice.copyOf(320); val wet = dry.copyOf()
        fx.process(wet)
        assertArrayEquals(dry, wet, 0f)          // bypass passes audio through
    }

    @Test fun smallDspHelpers() {
        // Stretching 3 points to 5 samples the line at steps of 0.5.
        assertArrayEquals(floatArrayOf(0f, 0.5f, 1f, 1.5f, 2f), LinearInterp.toLength(floatArrayOf(0f, 1f, 2f), 5), 1e-6f)
        val w = CaptureWindow(4)
        // Shorts scale by 1/32768, so 16384 gives 0.5. The 4-sample window keeps the last four
        // values and drops the leading 0.
        w.append(shortArrayOf(0, 16384, -16384, 8192, -32768), 0, 5)
        assertArrayEquals(floatArrayOf(0.5f, -0.5f, 0.25f, -1f), w.snapshot(), 0f)
        // voiced frames keep the converted value; unvoiced ones blend, protect capped at 0.5
        val phone = floatArrayOf(1f, 1f, 1f, 1f)
        // The return counts the one unvoiced frame, whose f0 is 0. Its protect of 0.8 is capped at
        // 0.5, so 1 blended toward 0 ends at 0.5.
        assertEquals(1, Protect.apply(phone, 2, 2, arrayOf(floatArrayOf(0f, 0f), floatArrayOf(0f)), 0, floatArrayOf(100f, 0f), 0.8f))
        assertArrayEquals(floatArrayOf(1f, 1f, 0.5f, 1f), phone, 0f)
        val flat = floatArrayOf(1f, 1f)
        // A protect of 0.33 is under the cap, so the unvoiced first frame becomes 0.33. The voiced
        // frame at 150 Hz keeps its 1.
        assertEquals(1, Protect.applyFlat(flat, floatArrayOf(0f, 0f, 9f), 1, 3, floatArrayOf(0f, 150f), 0.33f))
        assertArrayEquals(floatArrayOf(0.33f, 1f), flat, 1e-6f)
    }

    // ---- faiss streams ----
    private class Le {
        val o = ByteArrayOutputStream()
        /**
         * Writes n bytes laid out by a little-endian buffer, the byte order the stream reader
         * parses.
         */
        private fun put(n: Int, f: ByteBuffer.() -> Unit) = o.write(ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN).apply(f).array())
        fun tag(s: String) = o.write(s.toByteArray())
        fun u8(v: Int) = o.write(v)
        fun i32(v: Int) = put(4) { putInt(v) }
        fun i64(v: Long) = put(8) { putLong(v) }
        fun f32(vararg v: Float) = v.forEach { x -> put(4) { putFloat(x) } }
        /**
         * The index header is the dimension, the total count, two 64-bit zeros, a one-byte flag
         * and the metric, which defaults to 1.
         */
        fun header(d: Int, n: Long, metric: Int = 1) { i32(d); i64(n); i64(0); i64(0); u8(1); i32(metric) }
    }

    /** An IVF stream: lists[c] holds each list's codes; sq writes the IwSq quantizer block. */
    private fun ivf(magic: String, d: Int, centers: FloatArray, lists: List<List<ByteArray>>, code: Int,
                    metric: Int = 1, sq: (Le.() -> Unit)? = null): ByteArray = Le().apply {
        val nlist = lists.size
        // The outer header carries the total vector count over all lists, then nlist and a zero.
        tag(magic); header(d, lists.sumOf { it.size }.toLong(), metric); i64(nlist.toLong()); i64(0)
        // The coarse quantizer is a flat index holding nlist centroids of d floats each.
        tag("IxF2"); header(d, nlist.toLong()); i64(centers.size.toLong()); f32(*centers)
        u8(0); i64(0)                                  // direct map: none
        sq?.invoke(this)
        // The inverted lists give the count and per-vector code size, then each list's length. All
        // codes follow list by list, each list trailed by its ids, all 7.
        tag("ilar"); i64(nlist.toLong()); i64(code.toLong())
        tag("full"); i64(nlist.toLong()); lists.forEach { i64(it.size.toLong()) }
        lists.forEach { l -> l.forEach { o.write(it) }; repeat(l.size) { i64(7) } }
    }.o.toByteArray()

    /**
     * Little-endian float bytes, used as flat codes.
     */
    private fun floats(vararg v: Float) = ByteBuffer.allocate(4 * v.size).order(ByteOrder.LITTLE_ENDIAN).apply { v.forEach { putFloat(it) } }.array()

    /** Reads ATRIIDX1: (K, d, centroids, offsets, vectors). */
    private fun atri(f: File): List<Any> {
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The layout is the magic, K, d and n, then K+1 list offsets, K·d centroids, n ids that
        // must run 0..n-1, and n·d vectors. Nothing may follow the vectors.
        assertEquals("ATRIIDX1", String(ByteArray(8).also { b.get(it) }))
        val k = b.int; val d = b.int; val n = b.int
        val offsets = IntArray(k + 1) { b.int }
        val cent = FloatArray(k * d) { b.float }
        assertArrayEquals(IntArray(n) { it }, IntArray(n) { b.int })
        val vec = FloatArray(n * d) { b.float }
        assertFalse(b.hasRemaining())
        return listOf(offsets.toList(), cent.toList(), vec.toList())
    }

    @Test fun faissImportIvfFlatKeepsEvenlySpacedVectors() {
        val out = Files.createTempFile("idx", ".atri").toFile()
        val l0 = (0 until 4).map { floats(it.toFloat(), 10f + it) }
        val stream = ivf("IwFl", 2, floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f), listOf(l0, emptyList(), listOf(floats(-1f, -2f), floats(-3f, -4f))), 8)
        // cap = 3 keeps at most three of the six vectors. info reports d 2, nlist 3, kept 3, two
        // non-empty lists written and ntotal 6.
        val info = FaissImport.convert(ByteArrayInputStream(stream), out, cap = 3)
        assertEquals(listOf(2, 3, 3, 2), listOf(info.d, info.nlist, info.kept, info.lists)); assertEquals(6L, info.ntotal)
        // list 0 keeps j = 0 and 2, list 2 keeps j = 0; the empty list is dropped
        assertEquals(listOf(listOf(0, 2, 3), listOf(1f, 2f, 5f, 6f), listOf(0f, 10f, 2f, 12f, -1f, -2f)), atri(out))
    }

    @Test fun faissImportIvfSqResidualRegroupsToKeptMean() {
        val out = Files.createTempFile("idx", ".atri").toFile()
        // QT_8bit, min 0 and range 255 per dimension: byte k decodes to k + 0.5, plus the centroid
        val stream = ivf("IwSq", 2, floatArrayOf(10f, 20f, -10f, 0f), listOf(listOf(byteArrayOf(0, 1)), listOf(byteArrayOf(2, 3))), 2) {
            i32(0); i32(0); f32(0f); i64(2); i64(2); i64(4); f32(0f, 0f, 255f, 255f); i64(2); u8(1)
        }
        // maxLists = 1 merges everything into one list, whose centroid becomes the mean of the
        // kept vectors.
        val info = FaissImport.convert(ByteArrayInputStream(stream), out, maxLists = 1)
        assertEquals(listOf(2, 1), listOf(info.kept, info.lists))
        val (off, cent, vec) = atri(out)
        assertEquals(listOf(0, 2), off)
        // List 0 decodes codes 0 and 1 to 0.5 and 1.5 plus the centroid (10, 20), giving (10.5,
        // 21.5). List 1 gives (-7.5, 3.5) around (-10, 0), and their mean (1.5, 12.5) is the new
        // centroid.
        assertArrayEquals(floatArrayOf(10.5f, 21.5f, -7.5f, 3.5f), (vec as List<Float>).toFloatArray(), 1e-4f)
        assertArrayEquals(floatArrayOf(1.5f, 12.5f), (cent as List<Float>).toFloatArray(), 1e-4f)
        assertEquals(1f, FaissImport.half(0x3C00)); assertEquals(-2f, FaissImport.half(0xC000))
    }

    @Test fun faissImportRejectsUnsupportedAndTruncatedStreams() {
        val out = File(Files.createTempDirectory("idx").toFile(), "x.atri")
        val good = ivf("IvFl", 1, floatArrayOf(0f), listOf(listOf(floats(1f))), 4)
        for (bad in listOf(
            "IvSQ".toByteArray() + good.copyOfRange(4, good.size),   // old IVF-SQ tag
            ivf("IvFl", 1, floatArrayOf(0f), listOf(listOf(floats(1f))), 4, metric = 0),   // inner product
            ivf("IvFl", 1, floatArrayOf(0f), listOf(listOf(floats(1f))), 8),   // not a Flat code size
            good.copyOf(good.size - 3),
        )) assertThrows(IllegalArgumentException::class.java) { FaissImport.convert(ByteArrayInputStream(bad), out) }
        // A rejected stream leaves no output file behind.
        assertFalse(out.exists())
        assertEquals(1, FaissImport.convert(ByteArrayInputStream(good), out).kept)
        assertEquals(1_048_576, FaissImport.maxKeep(256, 1L shl 30))
    }

    // ---- CPU topology ----
    @Test fun parseCpusStatAndPlatformRules() {
        // CPU lists take ranges separated by commas or spaces, and a trailing newline is accepted.
        assertEquals(setOf(0, 1, 2, 3, 6), parseCpus("0-3,6\n"))
        assertEquals(setOf(0, 1, 2, 3), parseCpus("0 1 2 3\n"))
        // Empty text, a reversed range, a triple range, 1024, letters and a trailing comma all
        // give null.
        for (bad in listOf("", "3-1", "0-1-2", "1024", "a", "1,")) assertNull(bad, parseCpus(bad))
        // The command name holds a space and a closing parenthesis, so parsing has to go past the
        // last ')'. Field 22 holds the start tick.
        val stat = "42 (a) b) " + (3..52).joinToString(" ") { if (it == 22) "777" else "0" }
        assertEquals(777L, taskStartTick(stat))
        assertTrue(isMediaTekPlatform(null, "MT6893")); assertTrue(isMediaTekPlatform("dimensity 9000"))
        assertFalse(isMediaTekPlatform("Qualcomm", "SM8550", "qcom"))
        assertEquals("5,6;5,6", ortWorkerAffinity(CpuPolicy.FAST, setOf(5, 4), 3))
        // The SYSTEM policy produces no affinity string.
        assertNull(ortWorkerAffinity(CpuPolicy.SYSTEM, setOf(4, 5), 3))
    }

    @Test fun readCpuTopologyFromFakeSysfs() {
        val fs = mutableMapOf(
            "online" to "0-7",
            "cpufreq/policy0/related_cpus" to "0-2", "cpufreq/policy0/cpuinfo_max_freq" to "1800000",
            "cpufreq/policy4/affected_cpus" to "4-7", "cpufreq/policy4/scaling_available_frequencies" to "600000 2400000\t1200000",
            "cpu3/cpufreq/related_cpus" to "3", "cpu3/cpufreq/cpuinfo_max_freq" to "1800000",
            "cpu7/cpu_capacity" to "1024",
        )
        // cpu0 to cpu3 report capacity 400. cpu4 to cpu7 share package 0 and cluster 1, and only
        // cpu7 reports a capacity, 1024.
        for (c in 0..3) fs["cpu$c/cpu_capacity"] = "400"
        for (c in 4..7) { fs["cpu$c/topology/physical_package_id"] = "0"; fs["cpu$c/topology/cluster_id"] = "1" }
        // cpu7 lies outside the process mask; its capacity still fills in for its cluster peers
        val t = readCpuTopology((0..6).toSet(), listOf("policy4", "policy0", "cpuidle"), { fs[it] }, { error("not asked") })
        val byCpu = t.cores.associateBy { it.cpu }
        assertEquals((0..7).toSet(), byCpu.keys)
        // cpu3 has its own cpufreq directory, so its cluster is named 3 and its maximum is 1 800
        // 000 kHz.
        assertEquals(CpuCore(3, 400, 1800000, "3"), byCpu[3])
        // cpu4 takes the highest of three frequencies listed with mixed blanks, 2 400 000. Its
        // cluster combines package/cluster with the policy name.
        assertEquals(CpuCore(4, null, 2400000, "0/1@policy4"), byCpu[4])
        assertEquals("policy0", byCpu[0]?.cluster)
        // The fast set is the allowed higher-capacity cores 4 to 6; cpu7 lies outside the mask.
        assertEquals(listOf(4, 5, 6), t.fast)
        // Four allowed cores at 400 plus three at 1024 borrowed from cpu7 make 1600 + 3072 = 4672.
        assertEquals(4 * 400L + 3 * 1024, t.capacityBudget)
        assertTrue(t.supports(CpuPolicy.FAST))
        assertEquals(listOf(4, 5, 6) to listOf(4, 5, 6), t.pools(CpuPolicy.FAST))
        // The SYSTEM policy pools every allowed core, 0 to 6.
        assertEquals((0..6).toList(), t.pools(CpuPolicy.SYSTEM).first)
        // no sysfs: the thread's own mask stands in, and a single class has no fast set
        val bare = readCpuTopology(null, emptyList(), { null }, { setOf(0, 1) })
        assertEquals(setOf(0, 1), bare.allowed)
        assertFalse(bare.supports(CpuPolicy.FAST)); assertTrue(bare.supports(CpuPolicy.SYSTEM))
        // cpufreq lists a policy's cpus with spaces (cpu6 takes its capacity from policy4's peers);
        // cpu7 is allowed but offline, so it is left out of the ranking
        val spaced = mapOf("online" to "0-6", "cpufreq/policy0/related_cpus" to "0 1 2 3", "cpufreq/policy4/related_cpus" to "4 5 6 7") +
            (0..5).associate { "cpu$it/cpu_capacity" to if (it < 4) "400" else "1024" }
        // online 0-6 leaves cpu7 out of the ranking although the mask allows it, so the fast set
        // is 4, 5, 6.
        assertEquals(listOf(4, 5, 6), readCpuTopology((0..7).toSet(), listOf("policy0", "policy4"), { spaced[it] }, { error("not asked") }).fast)
    }
}
