/*
 * Suspends until any fetcher sends, returning the first text or null.
 */
package com.syvofen.galvolia.update

import kotlinx.coroutines.channels.Channel

internal class GhBestReceive(private val channel: Channel<String?>) {
    internal suspend fun run(): String? = channel.receive()
}
