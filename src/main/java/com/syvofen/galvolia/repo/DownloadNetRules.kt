/*
 * Decides whether a download error came from the network by walking the cause chain. It matches
 * each class's simple name against NET_TYPES and each lower-cased message against NET_WORDS.
 */
package com.syvofen.galvolia.repo

/** 下载阶段网络异常判定规则。 */
object DownloadNetRules {
  /** 滑动窗口长度（15s 内平均速率 < 100KB/s 视为慢速）。 */
  const val SLOW_WINDOW_MS: Long = 15_000L
  /** 采样周期。 */
  const val SAMPLE_MS: Long = 500L
  /** 慢速阈值 100KB/s。 */
  const val SLOW_MIN_BPS: Long = 100L * 1024L

  /**
   * These are matched by simple name, so a subclass with another name counts only if its message
   * matches.
   */
  private val NET_TYPES = listOf(
    "SocketException", "SocketTimeoutException", "UnknownHostException", "ConnectException",
    "EOFException", "SSLException", "SSLHandshakeException", "SSLProtocolException",
    "NoRouteToHostException", "InterruptedIOException", "PortUnreachableException", "HttpRetryException",
  )

  private val NET_WORDS = listOf(
    "timeout", "timed out", "unable to resolve host", "connection reset",
    "connection refused", "connection abort", "failed to connect", "end of stream",
    "network is unreachable", "broken pipe", "socketexception", "eofexception", "ssl", "提前结束",
    "下载中断", "http 5",
    "http 429", "http 408", // 限流(429)/请求超时(408) 也按网络异常处理
  )

  /**
   * 是否属网络/中断类异常（下载会断流）。
   * 线程中断（InterruptedException）不算网络。
   * 其余：沿 cause 链（最多 6 层）匹配异常类型名或异常消息关键字。
   */
  fun isNetwork(t: Throwable?): Boolean {
    var cur: Throwable? = t
    var depth = 0
    // At most six throwables are checked: t and five causes. A null t gives false.
    while (cur != null && depth < 6) {
      // An InterruptedException stops the walk with false even if a deeper cause is network
      // related. InterruptedIOException is a different class, and it counts as network.
      if (cur is InterruptedException) return false
      val name = cur::class.java.simpleName
      if (name in NET_TYPES) return true
      val msg = cur.message.orEmpty().lowercase()
      // Matching is by substring, so a message such as "HTTP 503" hits "http 5".
      if (NET_WORDS.any { msg.contains(it) }) return true
      cur = cur.cause
      depth++
    }
    return false
  }
}
