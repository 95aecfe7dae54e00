/*
 * Plays one audio file at a time through a single shared MediaPlayer and replaces any player that
 * is already running. A generation counter goes up on every play and stop. Each player's
 * completion and error listeners compare it with the token captured when that player started, so
 * callbacks from a replaced or stopped player are ignored. stop releases the player without
 * calling either callback.
 */
package com.syvofen.galvolia

import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File

/**
 * 试音回放：用系统自带的 [MediaPlayer] 播放一段音频文件。
 *
 * 同时只允许一段在响：调用方调 [play] 时若已有一段在播，先停掉旧的再起新的。
 */
object VoicePreviewPlayer {

    private var mp: MediaPlayer? = null
    private var gen: Int = 0   // 代数：每次 play()/stop() +1；完成/错误回调比对它来防止陈旧回调

    /**
     * 播放 [f]。播完 / 出错各回调一次。已有一段在播会被顶掉。
     * 文件路径要能被 `MediaPlayer.setDataSource` 读到。
     */
    fun play(f: File, onEnd: () -> Unit, onError: (String) -> Unit) {
        stop()
        val token = ++gen
        val p = MediaPlayer()
        try {
            // 媒体用途、语音内容
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            p.setDataSource(f.absolutePath)
            p.setOnCompletionListener {
                if (gen == token) { stop(); onEnd() }
            }
            p.setOnErrorListener { _, what, extra ->
                if (gen == token) { stop(); onError("MediaPlayer $what/$extra") }
                true   // true = 错误已处理，不再调上面的完成回调
            }
            // This call is synchronous, so a missing or unreadable file throws here, before mp is
            // set, and the exception reaches the caller through the catch.
            p.prepare()   // 同步就绪
            mp = p
            p.start()
        } catch (t: Throwable) {
            // 任一失败：释放半成品，抛回调用方
            try { p.release() } catch (_: Throwable) {}
            // This is only true when start() itself threw after mp was assigned.
            if (mp === p) mp = null
            throw t
        }
    }

    /** 当前播放位置 / 总时长 (ms)；没在播 / 不可取返回 null。 */
    fun position(): Pair<Int, Int>? = mp?.let {
        try { it.currentPosition to it.duration } catch (_: Throwable) { null }
    }

    /** 停掉不通知回调。 */
    fun stop() {
        gen += 1
        mp?.apply { try { stop() } catch (_: Throwable) {} ; try { release() } catch (_: Throwable) {} }
        mp = null
    }
}
