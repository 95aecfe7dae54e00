/*
 * Stand-in for the RVC models, which can't be fetched here: tiny ONNX graphs written as protobuf
 * bytes by this code, with the input and output names LiveRvc uses, each doing something a test
 * can check. hubert_dyn8.onnx: source [1,N] (16 kHz) → feats [1,N/320,DIM], each 20 ms frame
 * projected on DIM cosines. rmvpe_q8.onnx / fcpe_q8.onnx: waveform [1,N] → f0 [1,N/160], a constant
 * RMVPE_HZ / FCPE_HZ wherever the 10 ms frame's RMS exceeds 0.01, else 0. The voice graphs
 * <id>_stream_qdq.onnx and <id>_stream_b50_qdq.onnx: phone [1,T,DIM], phone_lengths [1],
 * pitch [1,T], pitchf [1,T] → audio [1,1,T*400] at VOICE_SR, a sine of amplitude 0.5 that follows
 * pitchf. writeFaissIndex writes a faiss IVF-Flat stream (one list) as an RVC .index file.
 * Used by the tests and by the stand-in server's voices.
 */
package com.syvofen.galvolia.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos

object TinyRvcModels {
    const val DIM = 8
    const val RMVPE_HZ = 220f
    const val FCPE_HZ = 165f
    const val VOICE_SR = 40000
    private const val HOP = VOICE_SR / 100

    /** hubert_dyn8.onnx, rmvpe_q8.onnx and fcpe_q8.onnx into [dir]. */
    fun writeBase(dir: File) {
        dir.mkdirs()
        val w = FloatArray(320 * DIM) { k -> val i = k / DIM; val d = k % DIM; (cos(PI * d * (i + 0.5) / 320) / 320).toFloat() }
        File(dir, "hubert_dyn8.onnx").writeBytes(model(listOf(
            node("Reshape", listOf("source", "s320"), "fr"),
            node("MatMul", listOf("fr", "w"), "feats"),
        ), listOf(i64("s320", longArrayOf(1, -1, 320)), f32("w", w, 320, DIM.toLong())),
            listOf("source" to 1), "feats"))
        File(dir, "rmvpe_q8.onnx").writeBytes(pitch(RMVPE_HZ))
        File(dir, "fcpe_q8.onnx").writeBytes(pitch(FCPE_HZ))
    }

    /** Both graphs of voice [id] into [dir]. */
    fun writeVoice(dir: File, id: String) {
        dir.mkdirs()
        val g = model(listOf(
            node("Unsqueeze", listOf("pitchf", "ax2"), "pf3"),
            node("Expand", listOf("pf3", "hop"), "pfe"),
            node("Reshape", listOf("pfe", "flat"), "fs"),
            node("Mul", listOf("fs", "w"), "dw"),
            node("CumSum", listOf("dw", "ax1"), "ph"),
            node("Sin", listOf("ph"), "s"),
            node("Mul", listOf("s", "amp"), "a"),
            node("Reshape", listOf("a", "out3"), "audio"),
        ), listOf(i64("ax2", longArrayOf(2)), i64("hop", longArrayOf(1, 1, HOP.toLong())),
            i64("flat", longArrayOf(1, -1)), f32("w", floatArrayOf((2 * PI / VOICE_SR).toFloat())),
            i64("ax1", longArrayOf(1), scalar = true), f32("amp", floatArrayOf(0.5f)),
            i64("out3", longArrayOf(1, 1, -1))),
            listOf("phone" to 1, "phone_lengths" to 7, "pitch" to 7, "pitchf" to 1), "audio")
        for (s in listOf("_stream_qdq.onnx", "_stream_b50_qdq.onnx")) File(dir, id + s).writeBytes(g)
    }

    /** A faiss IVF-Flat index (L2, one inverted list, centroid = mean) holding [vectors]. */
    fun writeFaissIndex(file: File, vectors: Array<FloatArray>) {
        val d = vectors[0].size; val n = vectors.size
        val b = ByteBuffer.allocate(200 + n * (d * 4 + 8) + d * 4).order(ByteOrder.LITTLE_ENDIAN)
        fun header() { b.putInt(d).putLong(n.toLong()).putLong(0).putLong(0); b.put(1); b.putInt(1) }
        b.put("IwFl".toByteArray()); header(); b.putLong(1).putLong(0)
        b.put("IxF2".toByteArray()); header(); b.putLong(d.toLong())
        for (k in 0 until d) b.putFloat(vectors.map { it[k] }.average().toFloat())
        b.put(0); b.putLong(0)                                    // no direct map
        b.put("ilar".toByteArray()); b.putLong(1).putLong(d * 4L)
        b.put("full".toByteArray()); b.putLong(1).putLong(n.toLong())
        vectors.forEach { v -> v.forEach { b.putFloat(it) } }
        repeat(n) { b.putLong(it.toLong()) }
        file.writeBytes(b.array().copyOf(b.position()))
    }

    private fun pitch(hz: Float) = model(listOf(
        node("Reshape", listOf("waveform", "s160"), "fr"),
        node("Mul", listOf("fr", "fr"), "sq"),
        node("ReduceMean", listOf("sq"), "e", ints = "axes" to 2L, int = "keepdims" to 0L),
        node("Greater", listOf("e", "thr"), "on"),
        node("Cast", listOf("on"), "v", int = "to" to 1L),
        node("Mul", listOf("v", "hz"), "f0"),
    ), listOf(i64("s160", longArrayOf(1, -1, 160)), f32("thr", floatArrayOf(1e-4f)), f32("hz", floatArrayOf(hz))),
        listOf("waveform" to 1), "f0")

    // ---- ONNX protobuf, written by hand (ModelProto / GraphProto / NodeProto / TensorProto) ----
    private fun node(op: String, ins: List<String>, out: String, ints: Pair<String, Long>? = null,
                     int: Pair<String, Long>? = null) = msg {
        ins.forEach { str(1, it) }; str(2, out); str(4, op)
        ints?.let { (k, v) -> sub(5, msg { str(1, k); varint(8, v); varint(20, 7) }) }
        int?.let { (k, v) -> sub(5, msg { str(1, k); varint(3, v); varint(20, 2) }) }
    }

    private fun f32(name: String, v: FloatArray, vararg dims: Long) = msg {
        dims.forEach { varint(1, it) }; varint(2, 1); str(8, name)
        sub(9, ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { v.forEach { putFloat(it) } }.array())
    }

    private fun i64(name: String, v: LongArray, scalar: Boolean = false) = msg {
        if (!scalar) varint(1, v.size.toLong()); varint(2, 7); str(8, name)
        sub(9, ByteBuffer.allocate(v.size * 8).order(ByteOrder.LITTLE_ENDIAN).apply { v.forEach { putLong(it) } }.array())
    }

    /** Inputs and the output carry only their element type (1 float, 7 int64); shapes are free. */
    private fun model(nodes: List<ByteArray>, inits: List<ByteArray>, ins: List<Pair<String, Int>>, out: String): ByteArray {
        fun info(name: String, type: Int) = msg { str(1, name); sub(2, msg { sub(1, msg { varint(1, type.toLong()) }) }) }
        val graph = msg {
            nodes.forEach { sub(1, it) }; str(2, "tiny"); inits.forEach { sub(5, it) }
            ins.forEach { (n, t) -> sub(11, info(n, t)) }; sub(12, info(out, 1))
        }
        return msg { varint(1, 8); sub(7, graph); sub(8, msg { str(1, ""); varint(2, 13) }) }
    }

    private class Pb {
        val out = ByteArrayOutputStream()
        private fun raw(v: Long) { var x = v; while (x !in 0..0x7f) { out.write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }; out.write(x.toInt()) }
        fun varint(field: Int, v: Long) { raw((field shl 3).toLong()); raw(v) }
        fun sub(field: Int, bytes: ByteArray) { raw(((field shl 3) or 2).toLong()); raw(bytes.size.toLong()); out.write(bytes) }
        fun str(field: Int, s: String) = sub(field, s.toByteArray())
    }

    private fun msg(block: Pb.() -> Unit): ByteArray = Pb().apply(block).out.toByteArray()
}
