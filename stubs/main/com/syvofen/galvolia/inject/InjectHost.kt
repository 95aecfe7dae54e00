/*
 * Stand-in for the privileged injection service (the process that Shizuku or root runs, feeding
 * the module in the system audio path, which this machine lacks). A plain stand-in: it answers
 * MicInjector's transactions so its calls run. It copies the models it is sent into its own
 * folder, starts and stops (refusing a voice whose model it was not sent), reports each change
 * through the callback binder, and reports its state and stats from this JVM. It converts no audio:
 * no app records here, so its output stays silent.
 */
package com.syvofen.galvolia.inject

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.Files

/** 注入服务的替身（Shizuku user service 或本进程）。 */
class InjectHost : Binder() {
    val dir: File = Files.createTempDirectory("inject-host").toFile()
    @Volatile var target: String? = null
        private set
    private var callback: IBinder? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in MicInjector.T_MODELS..MicInjector.T_STATUS) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(MicInjector.DESCRIPTOR)
        reply?.writeNoException()
        when (code) {
            MicInjector.T_MODELS -> reply?.writeString(runCatching {
                repeat(data.readInt()) {
                    val name = data.readString()!!
                    ParcelFileDescriptor.dup(data.readFileDescriptor().fileDescriptor).use { fd ->
                        ParcelFileDescriptor.AutoCloseInputStream(fd).use { File(dir, name).outputStream().use(it::copyTo) }
                    }
                }
                null
            }.getOrElse { it.toString() })
            MicInjector.T_START -> {
                val t = data.readString()!!; data.readFloat(); data.readInt(); data.readInt()
                callback = data.readStrongBinder()
                // a voice runs only from a model it was sent
                target = t.takeIf { dir.list().orEmpty().any { n -> n.startsWith(t) } }
                report()
            }
            MicInjector.T_STOP -> { target = null; report() }
            MicInjector.T_OUT -> { reply?.writeInt(-1); reply?.writeInt(0) }
            MicInjector.T_STAT -> {
                val rt = Runtime.getRuntime()
                val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
                reply?.writeFloat(((os?.processCpuLoad ?: -1.0) * 100).toFloat())
                reply?.writeFloat(-1f)
                reply?.writeInt(((rt.totalMemory() - rt.freeMemory()) shr 20).toInt())
                reply?.writeInt(0)
            }
            MicInjector.T_STATUS -> reply?.writeString("mode=normal\nlive=${if (target != null) 1 else 0}\n")
        }
        return true
    }

    /** 把当前状态回报给 MicInjector。 */
    private fun report() {
        val cb = callback ?: return
        val p = Parcel.obtain()
        try {
            p.writeInt(if (target != null) 1 else 0); p.writeString("")
            cb.transact(MicInjector.EV_STATE, p, null, FLAG_ONEWAY)
        } finally { p.recycle() }
    }
}
