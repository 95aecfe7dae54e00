/*
 * Decodes a shared audio file (content:// or file:// Uri) to 48 kHz mono 16-bit PCM for the offline
 * conversion. A 16-bit PCM WAV is read directly; any other format goes through the system decoder
 * (MediaExtractor and MediaCodec). Channels are averaged, and the rate is brought to 48 kHz by
 * linear interpolation (LinearInterp).
 */
package com.syvofen.galvolia

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import galvolia.core.LinearInterp
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/** 分享来的音频解码成 48 kHz 单声道 16 位 PCM。 */
object AudioDecode {
    fun pcm48(ctx: Context, uri: Uri): ShortArray {
        val bytes = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val riff = bytes.size >= 12 && String(bytes, 0, 12, Charsets.ISO_8859_1).let { it.startsWith("RIFF") && it.endsWith("WAVE") }
        return (if (riff) wav(bytes) else null) ?: codec(ctx, uri)
    }

    /** 16 位 PCM 的 WAV；别的编码返回 null，交给系统解码器。 */
    private fun wav(bytes: ByteArray): ShortArray? {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12; var ch = 0; var rate = 0; var ok = false
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4, Charsets.ISO_8859_1); val len = b.getInt(pos + 4)
            if (id == "fmt ") {
                ok = b.getShort(pos + 8).toInt() in listOf(1, 0xFFFE.toShort().toInt()) && b.getShort(pos + 22).toInt() == 16
                ch = b.getShort(pos + 10).toInt(); rate = b.getInt(pos + 12)
            }
            if (id == "data") {
                if (!ok) return null
                val n = minOf(len, bytes.size - pos - 8) / 2
                return mono48(ShortArray(n) { b.getShort(pos + 8 + it * 2) }, ch, rate)
            }
            pos += 8 + len + (len and 1)
        }
        return null
    }

    /** 系统解码器：第一条音轨解成 16 位 PCM。 */
    private fun codec(ctx: Context, uri: Uri): ShortArray {
        val ex = MediaExtractor().apply { setDataSource(ctx, uri, null) }
        val track = (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }
            ?: throw IllegalArgumentException(tr("不是音频文件"))
        ex.selectTrack(track)
        var fmt = ex.getTrackFormat(track)
        val dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!).apply { configure(fmt, null, null, 0); start() }
        val out = ByteArrayOutputStream(); val info = MediaCodec.BufferInfo(); var inDone = false
        try {
            while (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) {
                if (!inDone) dec.dequeueInputBuffer(10_000).takeIf { it >= 0 }?.let { i ->
                    val n = ex.readSampleData(dec.getInputBuffer(i)!!, 0)
                    inDone = n < 0
                    dec.queueInputBuffer(i, 0, maxOf(n, 0), ex.sampleTime, if (inDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    ex.advance()
                }
                val o = dec.dequeueOutputBuffer(info, 10_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) fmt = dec.outputFormat
                if (o >= 0) {
                    val buf = dec.getOutputBuffer(o)!!
                    out.write(ByteArray(info.size).also { buf.position(info.offset); buf.get(it) })
                    dec.releaseOutputBuffer(o, false)
                }
            }
        } finally { dec.stop(); dec.release(); ex.release() }
        val pcm = out.toByteArray().let { a -> ShortArray(a.size / 2).also { ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) } }
        return mono48(pcm, fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT), fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE))
    }

    /** 交错的 [ch] 声道、[rate] Hz → 48 kHz 单声道。 */
    private fun mono48(pcm: ShortArray, ch: Int, rate: Int): ShortArray {
        val mono = FloatArray(pcm.size / ch) { i -> (0 until ch).sumOf { pcm[i * ch + it].toInt() }.toFloat() / ch }
        val y = if (rate == LiveRvc.SR) mono else LinearInterp.toLength(mono, (mono.size.toLong() * LiveRvc.SR / rate).toInt())
        return ShortArray(y.size) { y[it].roundToInt().toShort() }
    }
}
