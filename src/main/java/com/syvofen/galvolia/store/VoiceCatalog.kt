/*
 * Holds a voice catalog snapshot plus helpers that check store paths and build the https catalog
 * root, failing through require.
 */
package com.syvofen.galvolia.store

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

// 音色目录快照。
data class VoiceCatalog(
    val base: List<Payload>,
    val voices: List<StoreVoice>,
    val baseArchive: Payload? = null,
    val artworkArchive: Payload? = null
)

internal fun JSONArray.objects(): List<JSONObject> = List(length()) { index ->
    getJSONObject(index)
}

// 校验资源路径的每一段，不合法时抛出 IllegalArgumentException。
fun voiceStorePath(path: String): String {
    // Each segment must start with a letter, digit, underscore or hyphen, so "." and ".." fail, as
    // does an empty segment from "a//b".
    require(path.split('/').all { segment -> Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*").matches(segment) }) {
        "无效的资源路径"
    }
    return path
}

// 规范化音色目录地址：只接受带主机名、无用户信息、查询和片段的 https 地址。
internal fun voiceStoreRoot(endpoint: String): URI {
    val normalized = endpoint.trim().trimEnd('/') + "/"
    val uri = URI(normalized)
    require(
        uri.scheme == "https" &&
            uri.host != null &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null
    ) {
        "音色目录地址无效"
    }
    return uri
}
