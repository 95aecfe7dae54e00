/*
 * Checks the pure rules behind the update jobs with plain JUnit. It covers version ordering,
 * mirror address normalization and URL building, which exceptions count as network failures, and
 * when the slow-download detector fires.
 */
package com.syvofen.galvolia.update

import com.syvofen.galvolia.repo.DownloadNetRules
import com.syvofen.galvolia.repo.SlowDownloadDetector
import java.io.IOException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the update jobs: versions, mirror addresses, network errors, slow downloads. */
class UpdateRulesTest {
    @Test
    fun versionsAndMirrorAddresses() {
        // A leading v is ignored and the parts compare as numbers, so 10 beats 9. A suffix after
        // the numbers does not stop 1.1.0 beating 1.0.9.
        assertTrue(Updater.isNewer("v1.0.10", "1.0.9"))
        assertTrue(Updater.isNewer("1.1.0-beta", "1.0.9"))
        assertFalse(Updater.isNewer("v1.0.0", "1.0"))
        assertFalse(Updater.isNewer("0.9.9", "1.0.0"))
        // Normalization trims blanks, lowercases the scheme and host, and strips trailing slashes.
        assertEquals("https://gh-proxy.com", Updater.normalizeMirror(" HTTPS://Gh-Proxy.com/ "))
        assertEquals("http://a.example/x/y", Updater.normalizeMirror("http://a.example/x/y//"))
        // These are rejected: no scheme, a scheme other than http(s), user info, a query, and an
        // empty host.
        for (bad in listOf("gh-proxy.com", "ftp://a.example", "https://u@a.example", "https://a.example/?q=1", "https://"))
            assertNull(bad, Updater.normalizeMirror(bad))
        // A mirror URL is the mirror base, a slash, then the full original URL.
        assertEquals("https://m.example/https://github.com/a", Updater.mirrorUrl("https://m.example", "https://github.com/a"))
    }

    @Test
    fun networkErrorsAndSlowDownloads() {
        assertTrue(DownloadNetRules.isNetwork(IOException("wrapped", SocketTimeoutException())))
        // A message with HTTP 503 counts as a network error and 404 does not. An
        // InterruptedException cause is not a network error.
        assertTrue(DownloadNetRules.isNetwork(IOException("HTTP 503")))
        assertFalse(DownloadNetRules.isNetwork(IOException("HTTP 404")))
        assertFalse(DownloadNetRules.isNetwork(IOException("x", InterruptedException())))
        // six links of the cause chain are looked at, not more
        fun chain(n: Int): Throwable = (1..n).fold(SocketTimeoutException() as Throwable) { t, _ -> RuntimeException("x", t) }
        // chain(5) puts the timeout at the sixth link, counting the outer exception, so it is
        // still seen. chain(6) pushes it to the seventh link.
        assertTrue(DownloadNetRules.isNetwork(chain(5)))
        assertFalse(DownloadNetRules.isNetwork(chain(6)))
        // 10 KB per half second is slow once a whole 15 s window has passed; 100 KB is not
        val slow = SlowDownloadDetector()
        // Samples come every 500 ms, so index 30 falls at 15 000 ms, the first time a full 15 s
        // window lies behind the first sample.
        val hits = (0..40).map { slow.add(it * 500L, 10_240) }
        assertEquals(30, hits.indexOf(true))
        val fast = SlowDownloadDetector()
        assertFalse((0..40).any { fast.add(it * 500L, 102_400) })
    }
}
