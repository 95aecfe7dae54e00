/*
 * Turns download progress and errors into a one-time network warning that the UI observes through
 * show. Each begin starts a fresh Session. bytes, retry and failed create a session lazily if
 * there is none and call fire, which raises show at most once per session.
 */
package com.syvofen.galvolia.repo

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.syvofen.galvolia.L

/**
 * 「下载网络提示」状态：触发后由界面观察 show 弹窗提醒。
 * 触发条件：慢到不可用、或可能断流（重试）、或已确定下载失败。各触发 runCatching 兜住自身异常，不外泄。
 */
object DownloadNetHint {
  val show: MutableState<Boolean> = mutableStateOf(false)

  private class Session {
    val det = SlowDownloadDetector()
    @Volatile var shown = false
  }

  @Volatile private var cur: Session? = null

  private fun session(): Session = cur ?: Session().also { cur = it }

  /** 新一轮下载计量开始。 */
  fun begin() { cur = Session() }

  /** 已写入 bytesLen 字节：持续采样吞吐，慢到不可用则提示。 */
  fun bytes(bytesLen: Long): Result<Unit> = runCatching {
    val s = session()
    if (s.det.add(System.currentTimeMillis(), bytesLen)) fire(s, "连续 15 秒平均 < 100 KB/s")
  }

  /** 重试前的异常：属网络中断类则提示（可能断流）。 */
  fun retry(e: Throwable): Result<Unit> = runCatching {
    if (DownloadNetRules.isNetwork(e)) fire(session(), "网络中断重试 ${e::class.java.simpleName}")
  }

  /** 下载彻底失败：属网络导致则提示，并返回该异常是否属网络。 */
  fun failed(e: Throwable?): Boolean = runCatching {
    // Returns false both for errors that are not network errors and when the check itself throws.
    if (DownloadNetRules.isNetwork(e)) { fire(session(), "下载失败 ${e?.javaClass?.simpleName}"); true } else false
  }.getOrDefault(false)

  /** 手动打开提示。 */
  fun open() { show.value = true }

  private fun fire(s: Session, why: String) {
    // The shown flag limits each session to one warning until begin replaces the session.
    if (s.shown) return
    s.shown = true
    runCatching { L.i("下载网络提示：$why") }
    // 可能从后台线程调用，状态写入 post 到主线程。
    runCatching { Handler(Looper.getMainLooper()).post { show.value = true } }
  }
}
