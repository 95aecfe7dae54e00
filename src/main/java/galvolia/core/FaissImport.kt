/*
 * Converts a serialized faiss IVF index stream into the app's ATRIIDX1 file in one forward pass.
 * convert checks the outer header, coarse quantizer and inverted-list layout through IndexReader
 * and header. It then sets a keep count for each list from cap and maxKeep, reads the lists in
 * order, keeps evenly spaced vectors (decoded by ScalarQuantizer for SQ codes) and skips the rest.
 * When there are more than maxLists centroids, regroup merges them with weighted k-means, and each
 * output group's centroid becomes the mean of its kept vectors. Because the stream is read
 * strictly forward, every field must be consumed or skipped in file order.
 */
package galvolia.core

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 把 RVC 的 faiss .index（IVF-Flat / IVF-SQ）转成 App 自己的紧凑索引格式（ATRIIDX1）。
 *
 * 流式读取：每个倒排表按配额在表内均匀挑出一部分向量留下，其余跳过；留下的总数受 cap 和
 * 本机内存上限（见 [maxKeep]）限制。聚类中心数超过 maxLists 时用加权 k-means 重新分组。
 * 只支持 L2 距离。
 */
object FaissImport {
    // 最多能留多少条向量：受 int 数组下标（Int.MAX_VALUE - 64）和内存预算 maxBytes（每条 d×4 字节）两者限制，至少 1。
    fun maxKeep(d: Int, maxBytes: Long): Int {
        require(d > 0)
        // Dividing by d keeps n*d within a FloatArray size; for example d=768 gives 2147483583/768
        // = 2796202 vectors.
        val byIntIndex = (Int.MAX_VALUE - 64).toLong() / d
        // Long.MAX_VALUE means no memory budget. Otherwise each vector costs d*4 bytes, so 1 GiB
        // at d=256 allows 1073741824/1024 = 1048576 vectors.
        val byMem = if (maxBytes == Long.MAX_VALUE) Long.MAX_VALUE else maxBytes / (d * 4L)
        // The lower bound of 1 means even a tiny budget still permits one vector.
        return minOf(byIntIndex, byMem).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
    }

    // 默认最多留下的向量总数
    private const val CENTER_CAP = 10000

    // 聚类中心数超过这个值才重新分组；否则直接沿用原索引的中心
    private const val MAX_LISTS = 128

    /**
     * Returns counts describing the conversion. Every validation failure before the output stream
     * opens throws IllegalArgumentException (require throws the same type) and never creates out.
     */
    fun convert(input: InputStream, out: File, cap: Int = CENTER_CAP, maxLists: Int = MAX_LISTS, maxBytes: Long = Long.MAX_VALUE): Info {
        val r = IndexReader(input)
        // Only the three accepted tags continue, and the same tag later decides the direct-map
        // layout and whether a scalar quantizer follows.
        val magic = r.fourcc()
        if (magic == "IvSQ") throw IllegalArgumentException("这个索引是旧版 IVF-SQ 格式（IvSQ），暂不支持，可以不导入索引")
        if (magic != "IwFl" && magic != "IvFl" && magic != "IwSq") throw IllegalArgumentException("不支持的 index 类型 $magic（只支持 RVC 的 IVF-Flat / IVF-SQ），可以不导入索引")
        val coarseHeader = header(r)         // 外层索引头
        // Only metric value 1, which is L2, is accepted.
        require(coarseHeader.metric == 1) { "只支持 L2 距离的 index" }
        val d = coarseHeader.d
        val nlist = r.readI64().toInt()      // 聚类中心数
        // This 64-bit field is read and discarded only to keep the stream position aligned.
        r.readI64()
        val quantMagic = r.fourcc()          // 量化器
        if (quantMagic != "IxF2" && quantMagic != "IxFl") throw IllegalArgumentException("不支持的量化器 $quantMagic")
        val quantHeader = header(r)
        // nc counts floats in the centroid table, so it must equal nlist*d; for example 1024 lists
        // of 768 dimensions give 786432.
        val nc = r.readI64(); require(nc == nlist.toLong() * d && quantHeader.d == d) { "聚类中心大小不符" }
        // 后面要转成 int 和字节数组，先确认不会溢出
        if (nlist <= 0 || d <= 0 || nc * 4 > Int.MAX_VALUE - 64) {
            throw IllegalArgumentException("聚类中心太大（nlist=$nlist, d=$d），可以不导入索引")
        }
        // The check above guarantees that nc*4 fits in an Int. The raw bytes are kept because they
        // serve both residual decoding and the output centroids.
        val centers = r.bytes((nc * 4).toInt())  // 聚类中心（float32，小端）
        // 跳过 direct map（Hashtable 类型还多一段 id 对）
        if (magic == "IwFl" || magic == "IwSq") {
            // A type byte comes first, then a count of 8-byte entries; type 2 adds a second count
            // of 16-byte id pairs.
            val directMapType = r.readU8(); r.skip(r.readI64() * 8)
            if (directMapType == 2) r.skip(r.readI64() * 16)
        }
        else { r.readU8(); r.skip(r.readI64() * 8) }
        // IwSq 带一个标量量化器；sq 为 null 时是 IVF-Flat。
        val sq = if (magic == "IwSq") ScalarQuantizer.read(r, d) else null
        // The stream repeats the per-vector code length, and it must match the one the quantizer
        // derived.
        if (sq != null && r.readI64().toInt() != sq.codeSize) throw IllegalArgumentException("IVF-SQ 编码长度不符，可以不导入索引")
        // The && short-circuit means Flat streams never consume a residual flag byte.
        val byResidual = sq != null && r.readU8() != 0   // 残差编码：解码后要加回所属聚类中心
        // 倒排表
        val listsTag = r.fourcc()
        require(listsTag == "ilar") { "不支持的倒排表 $listsTag" }
        val listNo = r.readI64().toInt()     // 应等于 nlist
        require(listNo == nlist) { "倒排表数量不符" }
        val code = r.readI64().toInt()       // 应等于 d*4（Flat 存 float32）或 sq.codeSize（每条向量的字节数）
        // Flat stores raw float32 values, so each code is d*4 bytes; d=768 gives 3072.
        if (sq == null) require(code == d * 4) { "不是 Flat 编码（code_size=$code）" }
        else require(code == sq.codeSize) { "IVF-SQ 编码长度不符（code_size=$code，应为 ${sq.codeSize}），可以不导入索引" }
        val listSizes = LongArray(nlist)
        val lt = r.fourcc()
        // "full" lists one size per list. "sprs" stores n2 numbers as (list index, size) pairs,
        // hence the step of 2, and lists it never names stay 0, which means empty.
        when (lt) {
            "full" -> { val cnt = r.readI64().toInt(); for (i in 0 until cnt) listSizes[i] = r.readI64() }
            "sprs" -> { val n2 = r.readI64().toInt(); var i = 0; while (i < n2) { listSizes[r.readI64().toInt()] = r.readI64(); i += 2 } }
            else -> throw IllegalArgumentException("不支持的倒排表格式 $lt")
        }
        // Each size must fit in an Int because it becomes an int loop bound and an id skip count.
        for (v in listSizes) if (v < 0 || v > Int.MAX_VALUE) throw IllegalArgumentException("倒排表大小异常，可以不导入索引")
        val ntotal = listSizes.sum()
        // cap is floored at 1 and then clipped by memory; cap=10000 with maxKeep=5000 gives 5000.
        val target = minOf(maxOf(cap, 1), maxKeep(d, maxBytes))
        // This flag is set only when memory, not cap, is the binding limit for this index, so a
        // small index is never reported as capped.
        val capTooSmall = maxKeep(d, maxBytes) < cap && ntotal > maxKeep(d, maxBytes)   // 因可用内存被缩小了
        // 按比例给每个倒排表分配保留条数（非空的至少 1 条）；总数超出内存上限就再按比例缩小，最多 8 轮
        var ratio = if (ntotal > target) target.toDouble() / ntotal else 1.0
        // Each non-empty list keeps round(size*ratio), but at least 1 and at most its size; ratio
        // 0.01 with sizes 250, 30 and 0 gives 3, 1 and 0.
        fun keepOf(r: Double) = IntArray(nlist) { val ls = listSizes[it]; if (ls == 0L) 0 else maxOf(1L, Math.round(ls * r)).coerceAtMost(listSizes[it]).toInt() }
        var keep = keepOf(ratio)
        // The one-per-list minimum can push the sum over the memory limit. Each round scales ratio
        // by limit/est with a 0.999 margin, so est 5200 against limit 5000 scales it by about
        // 0.961.
        repeat(8) {
            val est = keep.sumOf { it.toLong() }
            if (est > maxKeep(d, maxBytes)) { ratio *= (maxKeep(d, maxBytes).toDouble() / est) * 0.999; keep = keepOf(ratio) }
        }
        val actual = keep.sumOf { it.toLong() }
        // 缩了 8 轮仍放不下就放弃
        if (actual > maxKeep(d, maxBytes)) throw IllegalArgumentException("索引倒排表太多，按本机内存放不下，可以不导入索引")
        // 顺序读各倒排表，在表内均匀间隔挑出要留的向量，其余跳过
        val samples = Array(nlist) { FloatArray(0) }
        for (c in 0 until nlist) {
            // chunk holds exactly want vectors back to back, so a list with want 0 gets an empty
            // array.
            val sz = listSizes[c].toInt(); val want = keep[c]; val chunk = FloatArray(want * d)
            var kept = 0
            for (j in 0 until sz) {
                // The next slot takes index floor(sz*kept/want), which spaces picks evenly: sz=10
                // and want=3 keep j=0, 3 and 6. The Long product avoids Int overflow on large
                // lists.
                if (kept < want && j == (sz.toLong() * kept / want).toInt()) {
                    val i = kept
                    if (sq == null) {
                        // The little-endian float view copies d floats straight into slot i.
                        ByteBuffer.wrap(r.bytes(code)).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(chunk, i * d, d)
                    } else {
                        // IVF-SQ：按码本解码成 float；残差编码要加回所属聚类中心
                        sq.decode(r.bytes(code), chunk, i * d)
                        if (byResidual) {
                            // Centroid c starts at byte c*d*4 of centers, and each decoded
                            // dimension adds that centroid's matching float.
                            val cb = ByteBuffer.wrap(centers).order(ByteOrder.LITTLE_ENDIAN)
                            val co = c * d * 4
                            for (k in 0 until d) chunk[i * d + k] += cb.getFloat(co + k * 4)
                        }
                    }
                    kept++
                } else r.skip(code.toLong())   // 不留的向量直接跳过
            }
            // Every list is followed by sz ids of 8 bytes each, which are dropped because output
            // ids are renumbered.
            r.skip(sz * 8L)                  // 跳过该表的 id（每个 8 字节）
            samples[c] = chunk
        }
        // 原索引的聚类中心；中心数超过 maxLists 时重新分组
        val centroids = FloatArray(nlist * d)
        ByteBuffer.wrap(centers).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(centroids)
        // Without regrouping, each original list is its own group; regroup receives keep as its
        // weights.
        val (assign, K) = if (nlist > maxLists) regroup(centroids, keep, nlist, d, maxLists) else Pair(IntArray(nlist) { it }, nlist)
        // Groups whose lists kept nothing are dropped, so K2 may be smaller than K and every
        // output group is non-empty.
        val groups = Array(K) { c -> (0 until nlist).filter { assign[it] == c && keep[it] > 0 } }.filter { it.isNotEmpty() }
        val K2 = groups.size
        // 每组在输出里的起始偏移（前缀和）
        val totalKept = keep.sum()
        val groupOffsets = IntArray(K2 + 1)
        // This is a prefix sum of kept counts; group sizes 3, 5 and 2 give offsets 0, 3, 8 and 10.
        for (c in 0 until K2) groupOffsets[c + 1] = groupOffsets[c] + groups[c].sumOf { keep[it] }
        val centOut = FloatArray(K2 * d)
        for (c in 0 until K2) {
            // When K == nlist each group holds exactly one list, so its original centroid is
            // copied.
            if (K == nlist) {                        // 没重分组：每组只有一个原中心，直接用
                System.arraycopy(centroids, groups[c][0] * d, centOut, c * d, d); continue
            }
            val n = groupOffsets[c + 1] - groupOffsets[c]
            // samples are flat runs of d-length vectors, so i % d maps each element to its
            // dimension.
            for (m in groups[c]) { val s = samples[m]; for (i in s.indices) centOut[c * d + i % d] += s[i] }  // 组内留下的向量逐维累加
            // n is positive because empty groups were filtered out.
            for (i in 0 until d) centOut[c * d + i] /= n                                                               // 除以组内留下的条数得到平均
        }
        DataOutputStream(BufferedOutputStream(FileOutputStream(out), 1 shl 20)).use { dos ->
            val head = ByteBuffer.allocate(20 + 4 * (K2 + 1)).order(ByteOrder.LITTLE_ENDIAN)
            head.put("ATRIIDX1".toByteArray(Charsets.US_ASCII)); head.putInt(K2); head.putInt(d); head.putInt(totalKept)
            for (v in groupOffsets) head.putInt(v)
            dos.write(head.array())
            // One 1 MiB buffer serves every write, and each chunk clears it first.
            val wb = ByteBuffer.allocate(1 shl 20).order(ByteOrder.LITTLE_ENDIAN)
            writeFloats(wb, dos, centOut)
            var written = 0
            // Ids can simply count up because vectors are written in the same group order as the
            // offsets.
            while (written < totalKept) {   // 向量 id：按输出顺序编号 0 until totalKept
                val n = minOf(totalKept - written, wb.capacity() / 4)
                wb.clear(); for (i in 0 until n) wb.putInt(written + i)
                dos.write(wb.array(), 0, n * 4); written += n
            }
            // Vectors go group by group, with lists in ascending index inside each group, matching
            // groupOffsets.
            for (c in 0 until K2) for (m in groups[c]) writeFloats(wb, dos, samples[m])
        }
        // want reports the requested cap even when target was clipped lower.
        return Info(d, nlist, ntotal, totalKept, K2, want = cap, limit = target, memCapped = capTooSmall)
    }

    /** 用加权 k-means 把 n 个聚类中心分成 k 组（迭代 iters 轮）；返回各中心的组号和组数 k。 */
    private fun regroup(
        c: FloatArray, w: IntArray, n: Int, d: Int, k: Int, iters: Int = 10,
    ): Pair<IntArray, Int> {
        // 初始中心：均匀抽 k 个当初始聚类中心
        val cent = FloatArray(k * d)
        // Starting centers are the original centroids at floor(j*n/k); n=300 and k=128 pick 0, 2,
        // 4, 7 and so on.
        for (j in 0 until k) System.arraycopy(c, (j.toLong() * n / k).toInt() * d, cent, j * d, d)
        val assign = IntArray(n)
        repeat(iters) {
            // 分配到最近的中心
            for (i in 0 until n) {
                // Distance is squared L2, and the strict < sends ties to the lower group index.
                var best = 0; var bd = Float.MAX_VALUE
                for (j in 0 until k) {
                    var s = 0f
                    for (t in 0 until d) { val df = c[i * d + t] - cent[j * d + t]; s += df * df }
                    if (s < bd) { bd = s; best = j }
                }
                assign[i] = best
            }
            // 按向量数加权重算各组中心（空组保持不变）
            val sum = DoubleArray(k * d); val cnt = DoubleArray(k)
            for (i in 0 until n) {
                // Weights are kept counts floored at 1, so lists that kept nothing still pull
                // their group's center.
                val wi = maxOf(w[i], 1).toDouble()
                val a = assign[i]; cnt[a] += wi
                for (t in 0 until d) sum[a * d + t] += c[i * d + t] * wi
            }
            // A group with no members keeps its previous center.
            for (j in 0 until k) if (cnt[j] > 0) for (t in 0 until d) cent[j * d + t] = (sum[j * d + t] / cnt[j]).toFloat()
        }
        // k is returned even if some groups ended up empty; convert filters those out.
        return Pair(assign, k)
    }

    private fun writeFloats(buf: ByteBuffer, dos: DataOutputStream, a: FloatArray) {
        var i = 0
        while (i < a.size) {
            val n = minOf(a.size - i, buf.capacity() / 4)
            // The float view shares buf's backing array, so put fills buf.array() in little-endian
            // order without moving buf's position.
            buf.clear(); buf.asFloatBuffer().put(a, i, n)
            dos.write(buf.array(), 0, n * 4); i += n
        }
    }

    private fun header(r: IndexReader): IndexHeader {
        // Layout is d as int32, ntotal as int64, two discarded int64 values, one byte and then
        // metric; a float follows only when metric > 1.
        val d = r.readI32(); val ntotal = r.readI64(); r.readI64(); r.readI64()
        r.readU8(); val metric = r.readI32(); if (metric > 1) r.readF32()
        return IndexHeader(d, ntotal, metric)
    }

    private class IndexHeader(val d: Int, val ntotal: Long, val metric: Int)

    /** 导入结果：d、nlist（原聚类中心数）、ntotal（原库向量数）、kept（实际留下的向量数）、lists（输出的分组数）、want（请求的上限 cap）、limit（实际上限）、memCapped（是否因内存被缩小）。 */
    class Info(val d: Int, val nlist: Int, val ntotal: Long, val kept: Int, val lists: Int = nlist, val want: Int = kept, val limit: Int = want, val memCapped: Boolean = false)

    /**
     * faiss 标量量化器（ScalarQuantizer）的码本和解码。
     * 非均匀类型每维有自己的 min/范围（trained[j]、trained[d + j]）；uniform 类型所有维共用 trained[0]、trained[1]。
     */
    private class ScalarQuantizer(val qtype: Int, val d: Int, val codeSize: Int, val trained: FloatArray) {
        /** 把一条编码解码成 d 个 float，写入 out[off until off + d)。 */
        fun decode(c: ByteArray, out: FloatArray, off: Int) {
            for (j in 0 until d) {
                out[off + j] = when (qtype) {
                    0 -> { // QT_8bit：每维独立的 min/范围
                        // (k+0.5)/255 takes the middle of each bin, so k=0 maps to min +
                        // 0.00196*range.
                        val k = (c[j].toInt() and 0xFF); affine(j, (k + 0.5f) / 255f)
                    }
                    1, 3 -> { // QT_4bit / QT_4bit_uniform：一字节两维（偶数维低 4 位，奇数维高 4 位）
                        // The shift applies after masking to 0xFF; byte 0xA3 yields 3 for even j
                        // and 10 for odd j.
                        val k = (c[j / 2].toInt() and 0xFF shr ((j and 1) * 4)) and 0xF; affine(j, (k + 0.5f) / 15f)
                    }
                    2 -> { // QT_8bit_uniform
                        val k = (c[j].toInt() and 0xFF); affine(j, (k + 0.5f) / 255f)
                    }
                    4 -> { // QT_fp16：每维 2 字节小端 half → float
                        // Two little-endian bytes form the 16-bit half value.
                        val h = (c[2 * j].toInt() and 0xFF) or ((c[2 * j + 1].toInt() and 0xFF) shl 8)
                        half(h)
                    }
                    5 -> (c[j].toInt() and 0xFF).toFloat()   // QT_8bit_direct：字节值直接当 float
                    7 -> {                                   // QT_bf16：每维 2 字节小端 bfloat16，放到 float 的高 16 位
                        val h = (c[2 * j].toInt() and 0xFF) or ((c[2 * j + 1].toInt() and 0xFF) shl 8)
                        // bfloat16 is the upper half of a float32, so shifting left by 16 rebuilds
                        // it.
                        Float.fromBits(h shl 16)
                    }
                    else -> 0f
                }
            }
        }

        /**
         * Types 0 and 1 use trained[j] as min and trained[d+j] as range; the uniform types use the
         * shared pair.
         */
        private fun affine(j: Int, t: Float): Float =
            if (qtype == 0 || qtype == 1) trained[j] + t * trained[d + j] else trained[0] + t * trained[1]

        companion object {
            /** 不支持的 qtype 在报错信息里显示的名字。 */
            private val NAMES = mapOf(6 to "6bit", 8 to "8bit_direct_signed")

            /** 读取标量量化器，校验维度、码本大小和编码长度；不支持的 qtype 直接报错。 */
            fun read(r: IndexReader, d: Int): ScalarQuantizer {
                // Reads qtype, then discards one int and one float.
                val qtype = r.readI32(); r.readI32(); r.readF32()
                val dim = r.readI64().toInt(); val codeSize = r.readI64().toInt()
                // nall is bounded before trained is allocated, which caps that array at a million
                // floats.
                val nall = r.readI64(); if (nall < 0 || nall > 1_000_000) throw IllegalArgumentException("IVF-SQ 码本大小异常（$nall），可以不导入索引")
                val trained = FloatArray(nall.toInt()) { r.readF32() }
                if (dim != d) throw IllegalArgumentException("IVF-SQ 维度不符（$dim ≠ $d）")
                val need = when (qtype) {
                    // This is the trained-float count each type needs: 2*d per-dimension values, 2
                    // shared values, or none.
                    0, 1 -> 2 * d; 2, 3 -> 2; 4, 5, 7 -> 0; else -> -1
                }
                if (need < 0) throw IllegalArgumentException("这个索引是 IVF-SQ（${NAMES[qtype] ?: "qtype=$qtype"}）格式，暂不支持，可以不导入索引")
                require(nall >= need) { "IVF-SQ 码本不完整（$nall < $need）" }
                // fp16/bf16 每维 2 字节、4bit 每 2 维 1 字节，其余每维 1 字节。
                val expectCode = when (qtype) { 1 -> (d + 1) / 2; 3 -> (d + 1) / 2; 4, 7 -> d * 2; else -> d }
                if (codeSize != expectCode) throw IllegalArgumentException("IVF-SQ 编码长度不符（$codeSize ≠ $expectCode）")
                return ScalarQuantizer(qtype, d, codeSize, trained)
            }
        }
    }

    /** 按小端读取索引流。 */
    private class IndexReader(input: InputStream) {
        val stream: BufferedInputStream = BufferedInputStream(input, 1 shl 20)
        private val b8 = ByteArray(8)
        /**
         * read may return fewer bytes than asked, so it loops; end of stream throws.
         */
        fun bytes(n: Int): ByteArray { val b = ByteArray(n); var k = 0; while (k < n) { val r = stream.read(b, k, n - k); if (r < 0) throw IllegalArgumentException("index 文件不完整"); k += r }; return b }
        /**
         * When skip returns 0, reading one byte forces progress or raises the end-of-stream error.
         */
        fun skip(n: Long) { var left = n; while (left > 0) { val s = stream.skip(left); if (s <= 0) { bytes(1); left-- } else left -= s } }
        fun readU8() = bytes(1)[0].toInt() and 0xFF
        fun readI32(): Int = ByteBuffer.wrap(bytes(4)).order(ByteOrder.LITTLE_ENDIAN).int
        fun readI64(): Long = ByteBuffer.wrap(bytes(8)).order(ByteOrder.LITTLE_ENDIAN).long
        fun readF32(): Float = ByteBuffer.wrap(bytes(4)).order(ByteOrder.LITTLE_ENDIAN).float
        /**
         * The four tag bytes are decoded as ASCII.
         */
        fun fourcc(): String = String(bytes(4), Charsets.US_ASCII)
    }

    /**
     * IEEE half（16 位）→ float：1 符号 + 5 指数（偏移 15）+ 10 尾数。
     * QT_fp16 标量量化器解码时用。
     */
    internal fun half(h: Int): Float {
        val sign = (h ushr 15) and 1
        val exp = (h ushr 10) and 0x1F
        val mant = h and 0x3FF
        // Normal values are (1+mant/1024)*2^(exp-15); 0x3C00 has exp 15 and mant 0, giving 1.0,
        // and exponent 0 scales mant/1024 by 2^-14.
        val v = when (exp) {
            0 -> (mant / 1024f) * Math.pow(2.0, -14.0).toFloat()            // 2^-14，零/非规格化
            0x1F -> if (mant == 0) Float.POSITIVE_INFINITY else Float.NaN   // 无穷/NaN
            else -> (1f + mant / 1024f) * Math.pow(2.0, (exp - 15).toDouble()).toFloat()
        }
        // The sign is applied last, so 0x8000 gives negative zero.
        return if (sign == 1) -v else v
    }
}
