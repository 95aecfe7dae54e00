/*
 * Loads the voice catalog from the member API, checks it strictly, parses it into a VoiceCatalog
 * and caches the raw JSON under the app's files directory. catalog() is the entry point:
 * requestCatalog() retries transient failures, and after the final failure fallbackCatalog() reads
 * the cache files instead. parse() and payload() enforce the schema through require, so a
 * malformed entry raises IllegalArgumentException. isCatalogFailure() treats that like I/O and
 * JSON errors, so bad data leads to a retry or the cache fallback, as a network error does.
 */
package com.syvofen.galvolia.store

import android.content.Context
import com.syvofen.galvolia.L
import com.syvofen.galvolia.member.MemberApi
import com.syvofen.galvolia.writeAtomic
import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONException
import org.json.JSONObject

private val sha256Regex = Regex("[0-9a-f]{64}")
private val allowedModelAssets = setOf("hubert_dyn8.onnx", "rmvpe_q8.onnx")

class RemoteVoiceSource(private val ctx: Context, private val endpoint: String) {
    private val root by lazy { voiceStoreRoot(endpoint) }
    // Both cache file names carry a 24-hex-character key from cacheKey, so each store root gets
    // its own file.
    private val cacheFile by lazy {
        File(ctx.filesDir, "voice_store/model-list-${cacheKey("http://apk.vendor.example|1|$root")}.json")
    }
    private val previousCacheFile by lazy {
        File(ctx.filesDir, "voice_store/catalog-${cacheKey(root.toString())}.json")
    }

    suspend fun catalog(): VoiceCatalog {
        val (data, catalog) = try {
            requestCatalog()
        } catch (e: Exception) {
            return fallbackCatalog(e)
        }
        // Only a response that parsed fully reaches this write; a failed write is logged, and the
        // fresh catalog is still returned.
        try { cacheFile.writeAtomic { it.writeText(data.toString()) } }
        catch (e: IOException) { L.e("保存模型列表缓存失败", e) }
        return catalog
    }

    private fun fallbackCatalog(e: Exception): VoiceCatalog {
        // Any other exception type propagates unchanged. The cache files are tried in order and
        // the first that parses wins. If none does, the original request error is rethrown rather
        // than a cache error.
        if (!e.isCatalogFailure()) throw e
        // The older cache file keeps the catalog inside a "data" object.
        listOf(cacheFile to false, previousCacheFile to true).forEach { (file, legacy) ->
            if (!file.isFile) return@forEach
            try {
                val data = JSONObject(file.readText())
                val catalog = parse(if (legacy) data.getJSONObject("data") else data)
                L.w("模型列表请求失败，使用本地缓存：${e.message ?: e.javaClass.simpleName}")
                return catalog
            } catch (nested: Exception) {
                if (!nested.isCatalogFailure()) throw nested
                L.e("读取模型列表缓存失败", nested)
            }
        }
        throw e
    }

    private suspend fun requestCatalog(): Pair<JSONObject, VoiceCatalog> {
        var attempt = 0
        while (true) {
            try {
                return MemberApi.modelList(ctx).let { data -> data to parse(data) }
            } catch (e: Exception) {
                // This allows up to four requests in all, with delays of 500, 1000 and 2000 ms
                // after attempts one to three. When MemberApi is disabled, the first failure is
                // thrown at once.
                if (!e.isCatalogFailure() || !MemberApi.enabled || attempt == 3) throw e
                attempt++
                L.w("模型列表请求失败，即将进行第 $attempt 次重试：${e.message ?: e.javaClass.simpleName}")
                delay(500L shl (attempt - 1))
            }
        }
    }

    private fun Exception.isCatalogFailure() =
        this is IOException || this is JSONException || this is IllegalArgumentException

    // Keeps only the first 12 digest bytes, which gives 24 lowercase hex characters.
    private fun cacheKey(identity: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
            .take(12)
            .joinToString("") { "%02x".format(it) }

    private fun JSONObject.payload(baseUrl: URI? = null, name: String? = null): Payload {
        val path = voiceStorePath(getString("path"))
        val size = getLong("bytes")
        val sha256 = getString("sha256").lowercase()
        require(size > 0 && sha256Regex.matches(sha256)) { "资源大小或校验值无效" }
        // Without a base URL the payload has no download URL. The name defaults to the last path
        // segment.
        val url = baseUrl?.resolve(path)?.toString()
        return Payload(path, size, sha256, url, name ?: path.substringAfterLast('/'))
    }

    private fun parse(data: JSONObject): VoiceCatalog {
        require(data.optInt("version", 2) == 2) { "不支持的音色目录版本" }
        val baseUrl = data.optString("baseUrl").takeIf { it.isNotBlank() }?.let(::voiceStoreRoot) ?: root
        val artwork = data.optJSONObject("artwork")?.payload(baseUrl)
        val baseObject = data.getJSONObject("base")
        val base = baseObject.getJSONArray("files").objects().map { item ->
            val name = item.getString("name")
            require(name in allowedModelAssets)
            item.payload(null, name)
        }
        // Together with the per-item check, this requires each allowed asset exactly once; a
        // duplicate name fails the size comparison.
        require(base.map { it.name }.toSet() == allowedModelAssets && base.size == allowedModelAssets.size)
        val voiceArray = data.optJSONArray("voices") ?: data.getJSONArray("list")
        val voices = voiceArray.objects().map { item ->
            val id = item.getInt("id")
            require(id in 1..999999)
            // For example, id 42 gives 000042, so its assets must be named m000042_stream_qdq.onnx
            // or m000042_stream_b50_qdq.onnx.
            val idText = "%06d".format(Locale.ROOT, id)
            val model = item.optJSONObject("model")
            val assets = model?.getJSONArray("files")?.objects()?.map { file ->
                val name = file.getString("name")
                require(name == "m${idText}_stream_qdq.onnx" || name == "m${idText}_stream_b50_qdq.onnx")
                file.payload(null, name)
            }.orEmpty()
            if (model != null) require(assets.isNotEmpty())
            require(assets.distinctBy { it.name }.size == assets.size)
            // When the catalog has shared artwork, the voice image gets no URL of its own.
            val image = item.getJSONObject("image").payload(baseUrl.takeUnless { artwork != null }, "$idText.webp")
            StoreVoice(
                id = id.toString(),
                name = item.getString("title"),
                category = item.getString("category"),
                tone = item.getString("description"),
                preview = item.getJSONObject("preview").payload(baseUrl),
                files = assets,
                initialSemitones = item.takeIf { it.has("initialSemitones") }?.optInt("initialSemitones"),
                archive = model?.payload(baseUrl),
                portrait = image,
            )
        }
        // Voice ids must be unique across the whole catalog.
        require(voices.distinctBy { it.id }.size == voices.size)
        return VoiceCatalog(base, voices, baseObject.payload(baseUrl), artwork)
    }
}
