/*
 * The app's native library: NEON vocoder kernels and the thread-affinity calls that CpuPin binds
 * to. The library is not part of this tree; where it cannot load, available() is false and
 * nothing native is called.
 */
package com.syvofen.galvolia

object NeonVocoder {
    private val loaded by lazy { runCatching { System.loadLibrary("neonvocoder") }.isSuccess }

    fun available(): Boolean = loaded
}
