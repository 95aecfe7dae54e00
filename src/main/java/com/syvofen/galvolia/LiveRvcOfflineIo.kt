/*
 * Feeds pcm48 to LiveRvc in blocks of at most BLOCK_S samples and writes the output to out as
 * little-endian 16-bit bytes. The read position is a shared IntRef, and inputConsumed opens once
 * it reaches total.
 */
package com.syvofen.galvolia

import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class LiveRvcOfflineIo(
    private val pos: Ref.IntRef,
    private val total: Int,
    private val inputConsumed: CountDownLatch,
    private val rvc: LiveRvc,
    private val pcm48: ShortArray,
    private val progress: (Float) -> Unit,
    private val out: ByteArrayOutputStream,
) : LiveRvc.Io {
    override fun pull(max: Int): ShortArray {
        // Past the end, opens the latch and returns an empty block; later calls count down again,
        // which a latch at zero ignores.
        if (pos.element >= total) {
            inputConsumed.countDown()
            return ShortArray(0)
        }
        /* Wait until the pending blocks have been taken before handing out the next one. */
        while (rvc.blockOrder.pending > 0 && rvc.running) {
            Thread.sleep(3)
        }
        val take = minOf(rvc.BLOCK_S, total - pos.element)
        // Indices past pcm48.size read as zero: with total 100, size 90, pos 80 and BLOCK_S 64,
        // take is 20 and the last 10 are silent.
        val ch = ShortArray(take) { i -> if (pos.element + i < pcm48.size) pcm48[pos.element + i] else 0 }
        pos.element += take
        progress(pos.element.toFloat() / total)
        return ch
    }

    override fun push(pcm: ShortArray) {
        // Locking out keeps one block's bytes together if pushes overlap; low byte first.
        synchronized(out) {
            pcm.forEach { s ->
                out.write(s.toInt() and 0xFF); out.write((s.toInt() shr 8) and 0xFF)
            }
        }
    }
}
