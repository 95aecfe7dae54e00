/*
 * The app update on the stand-in server. Member mode: /version/index of the membership service
 * answers from stubs/update/version.json (ver, forcedupdate, desc, apk) and offers the update when
 * ver is newer than the caller's app_version (Voice-Agent); the download is the placeholder APK
 * stubs/update/<apk>, served as a static file by member-downloads.example. Public mode: the same
 * version as GitHub's latest release of syvofen/galvolia on api.github.com, its asset on
 * github.com, and both again through the built-in mirrors (mirror/https://…).
 */
package com.syvofen.galvolia.stub

import com.syvofen.galvolia.update.Updater
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

const val DOWNLOAD_HOST = "member-downloads.example"
const val RELEASE_PATH = "/repos/syvofen/galvolia/releases/latest"
val MIRROR_HOSTS = listOf("gh-mirror-1.example", "gh-mirror-2.example")

/** A path on GitHub's [host], also served by each mirror as /https://host/path. */
private fun StubServer.github(host: String, path: String, handler: (StubServer.Call) -> StubServer.Reply) {
    route(host, path, handler)
    MIRROR_HOSTS.forEach { route(it, "/https://$host$path", handler) }
}

internal fun StubServer.version() {
    val info = { JSONObject(File(dir, "update/version.json").readText()) }
    api("/version/index") { call, _ ->
        val v = info()
        val agent = call.headers.getFirst("Voice-Agent").orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        JSONObject().put("ver", v.getString("ver")).put("desc", v.getString("desc"))
            .put("isupdate", if (Updater.isNewer(v.getString("ver"), agent["app_version"].orEmpty())) 1 else 0)
            .put("forcedupdate", v.getInt("forcedupdate"))
            .put("download", "https://$DOWNLOAD_HOST/${v.getString("apk")}")
    }
    static(DOWNLOAD_HOST, "update")
    val v = info()
    val apk = File(dir, "update/" + v.getString("apk"))
    val download = "/syvofen/galvolia/releases/download/v${v.getString("ver")}/${apk.name}"
    github("api.github.com", RELEASE_PATH) {
        val asset = JSONObject().put("name", apk.name).put("size", apk.length()).put("browser_download_url", "https://github.com$download")
        StubServer.text(200, JSONObject().put("tag_name", "v" + v.getString("ver")).put("body", v.getString("desc"))
            .put("assets", JSONArray().put(asset)).toString(), "application/json; charset=UTF-8")
    }
    github("github.com", download) { StubServer.Reply(200, "application/vnd.android.package-archive", file = apk) }
}
