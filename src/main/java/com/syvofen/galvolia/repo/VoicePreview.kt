/*
 * Checks downloaded voice-store files: sha256 gives a file's SHA-256 as 64 lowercase hex digits,
 * which VoiceResourceCache and ModelRepo compare with the catalog's value.
 */
package com.syvofen.galvolia.repo

import java.io.File
import java.security.MessageDigest

/** 试听与模型文件的校验。 */
object VoicePreview {
    /** [file] 的 SHA-256（小写十六进制）。 */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
