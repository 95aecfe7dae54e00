/*
 * Samples a download's throughput for DownloadNetHint: every SAMPLE_MS it records the bytes so far,
 * keeps the samples of the last SLOW_WINDOW_MS, and reports slow once a full window averaged less
 * than SLOW_MIN_BPS.
 */
package com.syvofen.galvolia.repo

/** 慢速判定：连续 15 秒平均 < 100 KB/s。 */
class SlowDownloadDetector {
  private val samples = ArrayDeque<Pair<Long, Long>>()
  private var total = 0L

  /** 在 nowMs 又写入 bytesLen 字节；整个窗口都慢时为 true。 */
  fun add(nowMs: Long, bytesLen: Long): Boolean {
    total += bytesLen
    if (samples.isNotEmpty() && nowMs - samples.last().first < DownloadNetRules.SAMPLE_MS) return false
    samples.addLast(nowMs to total)
    // The oldest kept sample is the last one at or before the window's start.
    while (samples.size > 1 && nowMs - samples[1].first >= DownloadNetRules.SLOW_WINDOW_MS) samples.removeFirst()
    val (t0, b0) = samples.first()
    val span = nowMs - t0
    return span >= DownloadNetRules.SLOW_WINDOW_MS && (total - b0) * 1000 / span < DownloadNetRules.SLOW_MIN_BPS
  }
}
