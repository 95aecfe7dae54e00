/*
 * Downloads voice-store assets into app storage and installs model and artwork files from a zip
 * archive, accepting a file only when its length and SHA-256 match its Payload. Both fetch and
 * unpack skip work when the target already verifies. unpack extracts the missing entries into a
 * temporary directory beside the destination, verifies each copy, and only then moves them in, so
 * a failure during extraction leaves the destination unchanged. Cancellation is checked through
 * the caller's captured coroutine context inside the progress callbacks. Every path built from a
 * payload name goes through child, which rejects names that leave their base directory.
 */
package com.syvofen.galvolia.store

import android.content.Context
import com.syvofen.galvolia.ModelStore
import com.syvofen.galvolia.repo.ModelRepo
import com.syvofen.galvolia.repo.VoicePreview
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class VoiceResourceCache(private val ctx: Context) {
    private val root = File(ctx.filesDir, "voice_store")

    fun portrait(payload: Payload) = child(File(root, "images"), payload.name)

    private fun child(base: File, name: String): File {
        val file = File(base, name)
        val basePath = base.canonicalFile.toPath()
        val filePath = file.canonicalFile.toPath()
        // Canonical paths resolve ".." and symlinks, so a name like "../x" lands outside base and
        // is rejected; a name resolving to base itself, such as ".", is rejected too.
        if (filePath == basePath || !filePath.startsWith(basePath)) throw IOException("资源路径无效：$name")
        return file
    }

    fun modelsVerified(files: List<Payload>) = files.all { item ->
        verified(ModelStore.locate(ctx, item.name), item)
    }

    /**
     * Archives are named by content hash, so payloads with the same hash share one cached file.
     */
    private fun archiveFile(asset: Payload) = child(File(root, "archives"), "${asset.hash}.zip")

    fun archiveVerified(item: Payload) = verified(archiveFile(item), item)

    /**
     * For example, 512 of 1024 bytes received reports 0.5.
     */
    suspend fun downloadArchive(item: Payload, progress: (Float) -> Unit) =
        fetch(item, archiveFile(item)) { progress((it.toFloat() / item.bytes).coerceIn(0f, 1f)) }

    /**
     * Length is checked first, so a wrong-sized file is rejected without being read and hashed;
     * the hash comparison ignores case.
     */
    private fun verified(file: File?, asset: Payload) =
        file != null && file.isFile && file.length() == asset.bytes &&
            VoicePreview.sha256(file).equals(asset.hash, true)

    suspend fun preview(voice: StoreVoice) =
        child(File(ctx.cacheDir, "voice_samples"), "${voice.preview.hash}.m4a").also { fetch(voice.preview, it) }

    suspend fun installModels(
        archive: Payload,
        files: List<Payload>,
        beforeInstall: () -> Unit,
        progress: (Float) -> Unit,
    ) {
        val missing = files.filterNot { verified(ModelStore.locate(ctx, it.name), it) }
        // Models are installed only from an archive that is already downloaded and verified;
        // otherwise unpack throws VoiceArchiveUnavailable.
        unpack(archive, files, missing, ModelStore.internalDir(ctx), allowDownload = false, beforeInstall = beforeInstall, progress = progress)
        // Runs only after unpack returns, so external copies are dropped only for models now
        // installed internally.
        missing.forEach { ModelStore.dropExternal(ctx, it.name, "音色商店模型安装") }
        progress(1f)
    }

    suspend fun installArtwork(archive: Payload, files: List<Payload>) {
        val missing = files.filterNot { verified(portrait(it), it) }
        unpack(archive, files, missing, File(root, "images")) {}
    }

    suspend fun installPortrait(image: Payload) = fetch(image, portrait(image))

    private suspend fun fetch(asset: Payload, target: File, progress: (Long) -> Unit = {}) {
        // An already valid target still reports full progress, so callers always see completion.
        if (verified(target, asset)) { progress(asset.bytes); return }
        val owner = currentCoroutineContext()
        ModelRepo.receive(listOf(asset.downloadUrl ?: throw IOException("资源缺少下载地址：${asset.name}")), target, asset.bytes, asset.hash, false) { received ->
            owner.ensureActive()
            progress(received)
        }
        // Checked again after receive returns, so a late cancellation is not reported as a
        // finished download.
        owner.ensureActive()
        progress(asset.bytes)
    }

    private suspend fun unpack(
        archive: Payload,
        declared: List<Payload>,
        missing: List<Payload>,
        destination: File,
        allowDownload: Boolean = true,
        beforeInstall: () -> Unit = {},
        progress: (Float) -> Unit,
    ) {
        if (missing.isEmpty()) return
        val zip = archiveFile(archive)
        // Downloading takes the first 85% of the progress range; extraction fills the rest up to 99%.
        val base = if (allowDownload) 0.85f else 0f
        // With downloading, half of the download reports 0.85 × 0.5 = 0.425.
        if (allowDownload) downloadArchive(archive) { progress(base * it) } else if (!archiveVerified(archive)) throw VoiceArchiveUnavailable()
        destination.mkdirs()
        // The temporary directory sits inside destination, so it stays on the same filesystem,
        // which ATOMIC_MOVE needs.
        val work = Files.createTempDirectory(destination.toPath(), ".voice-store-").toFile()
        val owner = currentCoroutineContext()
        // The finally block removes the temporary directory and any partial copies on success,
        // failure or cancellation.
        try {
            ZipFile(zip).use { archiveFile ->
                if (archiveFile.size() != declared.size || declared.map { it.path }.toSet().size != declared.size) throw IOException("ZIP 文件清单不符")
                val total = missing.sumOf { it.bytes }; var written = 0L
                missing.forEach { item ->
                    owner.ensureActive()
                    // The entry header size must match the expected size; copyVerified then checks
                    // the bytes actually read.
                    val entry = archiveFile.getEntry(item.path)?.takeIf { !it.isDirectory && it.size == item.bytes }
                        ?: throw IOException("ZIP 缺少有效的资源：${item.name}")
                    archiveFile.getInputStream(entry).use { input ->
                        copyVerified(input, child(work, item.name), item) { copied ->
                            owner.ensureActive()
                            // For example, with base 0.85, total 1000, written 400 and copied 100:
                            // 0.85 + 0.14 × 0.5 = 0.92.
                            progress(base + (0.99f - base) * (written + copied) / total)
                        }
                    }
                    written += item.bytes
                }
            }
            owner.ensureActive()
            // Runs only once every missing file has been extracted and verified, just before
            // destination changes.
            beforeInstall()
            // REPLACE_EXISTING overwrites files that were present but failed verification.
            missing.forEach { Files.move(child(work, it.name).toPath(), child(destination, it.name).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
        } finally { work.deleteRecursively() }
    }

    private fun copyVerified(input: InputStream, target: File, asset: Payload, onBytes: (Long) -> Unit) {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        target.outputStream().buffered().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                total += read
                // Stops as soon as the stream passes the declared size, so an oversized entry is
                // never written out in full.
                if (total > asset.bytes) throw IOException("资源超出预期大小：${asset.name}")
                output.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                onBytes(total)
            }
        }
        // Each digest byte becomes two lowercase hex digits; a short stream fails here, and its
        // partial file stays in the temporary directory until it is deleted.
        if (total != asset.bytes || digest.digest().joinToString("") { "%02x".format(it) }.equals(asset.hash, true).not())
            throw IOException("资源校验失败：${asset.name}")
    }
}
