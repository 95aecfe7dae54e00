/*
 * Downloads model and voice-store files. receive tries its URLs in order: each attempt streams
 * into a ".part" file beside the target, stops once more than the expected size arrives, and the
 * part replaces the target only when its size and SHA-256 match. An I/O failure moves on to the
 * next URL; any other exception (such as the cancellation a progress callback throws) ends the
 * download at once. With resume, an existing part is continued through a Range request when the
 * server answers 206; otherwise the download starts over.
 *
 * A model repository is an address kept in the Prefs.REPOS preferences (address → enabled). Its
 * manifest.json lists its files (name, path relative to the address, bytes, sha256); manifest
 * joins the lists of the enabled repositories, the first one listing a name winning.
 */
package com.syvofen.galvolia.repo

import android.content.Context
import com.syvofen.galvolia.L
import com.syvofen.galvolia.Prefs
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** 模型仓库：下载模型与商店资源。 */
object ModelRepo {
    /** 启用的模型仓库的清单：文件名 → 下载地址、大小、sha256。 */
    class Manifest(val files: Map<String, Entry>) {
        class Entry(val url: String, val bytes: Long, val sha256: String)
    }

    /** 启用的模型仓库（[Prefs.REPOS]，按地址排序）合起来的清单；没有启用的仓库时为 null。读不到清单的仓库跳过。 */
    fun manifest(ctx: Context): Manifest? {
        val repos = ctx.getSharedPreferences(Prefs.REPOS, Context.MODE_PRIVATE).all.filterValues { it == true }.keys.sorted()
        if (repos.isEmpty()) return null
        val files = LinkedHashMap<String, Manifest.Entry>()
        for (repo in repos) runCatching {
            val base = URL(if (repo.endsWith("/")) repo else "$repo/")
            val list = JSONObject(URL(base, "manifest.json").readText()).getJSONArray("files")
            for (i in 0 until list.length()) list.getJSONObject(i).let {
                files.putIfAbsent(it.getString("name"), Manifest.Entry(URL(base, it.getString("path")).toString(), it.getLong("bytes"), it.getString("sha256")))
            }
        }.onFailure { L.w("模型仓库清单读不了：$repo（${it.message}）") }
        return Manifest(files)
    }

    /** 从仓库下载音高模型 [name] 到 [target]，[progress] 报 0..1；清单里没有它返回 false。 */
    fun downloadPitch(man: Manifest, name: String, target: File, progress: (Float) -> Unit): Boolean {
        val e = man.files[name] ?: return false
        receive(listOf(e.url), target, e.bytes, e.sha256, true) { progress(it.toFloat() / e.bytes) }
        return true
    }

    /**
     * 依次从 [urls] 下载到 [target]，大小 [bytes] 与 [sha256] 都对上才放到位；[progress] 报已收到的字节数。
     * 所有地址都失败时抛出最后一个 IOException。
     */
    fun receive(urls: List<String>, target: File, bytes: Long, sha256: String, resume: Boolean, progress: (Long) -> Unit) {
        target.parentFile?.mkdirs()
        val part = File(target.parentFile, target.name + ".part")
        var failure: IOException = IOException("没有下载地址：${target.name}")
        for (url in urls) {
            try {
                fetch(url, part, bytes, resume, progress)
                if (part.length() != bytes || !VoicePreview.sha256(part).equals(sha256, true)) {
                    part.delete()
                    throw IOException("下载校验失败：${target.name}")
                }
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                return
            } catch (e: IOException) {
                failure = e
            }
        }
        throw failure
    }

    private fun fetch(url: String, part: File, bytes: Long, resume: Boolean, progress: (Long) -> Unit) {
        val have = if (resume && part.isFile && part.length() < bytes) part.length() else 0L
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        if (have > 0) connection.setRequestProperty("Range", "bytes=$have-")
        try {
            val status = connection.responseCode
            if (status != 200 && status != 206) throw IOException("下载失败 HTTP $status：$url")
            // Only a 206 continues the part; a full answer overwrites it.
            var total = if (status == 206) have else 0L
            connection.inputStream.use { input ->
                FileOutputStream(part, status == 206).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        total += read
                        if (total > bytes) throw IOException("下载超出预期大小：$url")
                        output.write(buffer, 0, read)
                        progress(total)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }
}
