/*
 * The shared-memory sink between the injection service and the module in the system audio path:
 * the service writes the converted voice into it, and the module keeps its status text (key=value
 * lines, mode=normal|partial|soft|hard) in its header. status reads that text through the
 * connected injection service.
 */
package com.syvofen.galvolia.inject

/** 模块共享内存（变声输出 → 系统录音通路）。 */
object ShmSink {
    /** 模块写在共享内存头里的状态（key=value 文本）；注入服务没连上时为 null。 */
    fun status(): String? = MicInjector.moduleStatus()
}
