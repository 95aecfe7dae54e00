/*
 * Fetches one mirror's text with timeout 10_000 and offers the result to the channel, null on
 * failure.
 */
package com.syvofen.galvolia.update

import kotlinx.coroutines.channels.Channel

/** 向一个镜像取一次文本；失败/超时发来 null。 */
internal class GhBestFetch(
    private val channel: Channel<String?>,
    private val m: String,
    private val url: String,
) {
    internal fun run() {
        channel.trySend(runCatching { Updater.getText(Updater.mirrorUrl(m, url), 10_000) }.getOrNull())
    }

}
