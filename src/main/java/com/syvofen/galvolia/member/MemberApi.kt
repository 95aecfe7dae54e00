/*
 * Wraps the membership HTTP service: each public call gets a device token, sends a signed request
 * and unpacks the JSON reply into app models. Calls go through authorized, which runs on the IO
 * dispatcher, gets a token from token() and retries once with a fresh token on error 3003. token()
 * is serialized by sessionLock and caches the token in the SharedPreferences returned by prefs.
 * request builds the Voice-Agent header and the signed parameters, checks the HTTP status and the
 * body's code, and data() unpacks the "data" field, which may hold nested JSON as text.
 * Shared helpers for the member API follow: level parsing, hashing, request signing and URI checks.
 */
package com.syvofen.galvolia.member

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.syvofen.galvolia.BuildConfig

import java.io.IOException
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object MemberApi {
    private const val MODEL_LIST = "/model/list"
    private const val PLATFORM_APPID = "1"
    private const val APP_SECRET = "YOUR_APP_SECRET"

    private val base = memberUri("https://api.galvolia.example")
    /**
     * False when memberUri gave no base or either id is blank; request then throws
     * IllegalStateException before any network use.
     */
    val enabled = base != null &&
        PLATFORM_APPID.isNotBlank() &&
        APP_SECRET.isNotBlank()
    private val sessionLock = Mutex()

    fun prefs(ctx: Context): SharedPreferences {
        // The store is keyed by the first 20 characters of the digest of host, app id and device
        // number, so changing any of these opens a different, empty store that holds no old token.
        val fingerprint = digest("SHA-256", "${base?.authority}|$PLATFORM_APPID|${MemberDevice.number(ctx)}")
            .take(20)
        return ctx.getSharedPreferences("member_$fingerprint", Context.MODE_PRIVATE)
    }

    suspend fun member(ctx: Context): MemberInfo {
        val root = authorized(ctx, "/member/ini")
        val data = runCatching { data(root) as? JSONObject }.getOrNull()
        // Prefers the nested data when it carries vip_level or end_time, then the root object
        // itself, then any nested object; for example {"code":200,"vip_level":1} is read from the
        // root because it has no data field.
        val value = data?.takeIf { it.has("vip_level") || it.has("end_time") } ?:
            root.takeIf { it.has("vip_level") || it.has("end_time") } ?:
            data ?: throw IOException("会员服务数据无效")
        return MemberInfo(vipLevelOf(value.opt("vip_level")), value.optLong("end_time"))
    }

    suspend fun packages(ctx: Context): List<MemberPackage> {
        val data = (data(authorized(ctx, "/order/package")) as? JSONArray)
            ?: throw IOException("套餐数据无效")
        return (0 until data.length()).map { index ->
            val item = data.getJSONObject(index)
            val id = item.value("id")?.takeIf(String::isNotBlank) ?: throw IOException("套餐编号缺失")
            val price = item.price("new_money") ?: throw IOException("套餐价格缺失")
            MemberPackage(
                id = id,
                title = item.value("desc")?.trim()?.takeIf(String::isNotEmpty) ?: "会员套餐",
                price = price,
                original = item.price("old_money")
            )
        }.distinctBy(MemberPackage::id)
    }

    suspend fun modelList(ctx: Context): JSONObject {
        if (!enabled) throw IOException("未配置模型列表接口")
        return authorized(ctx, MODEL_LIST).objectData()
    }

    suspend fun createOrder(ctx: Context, packageId: String): String {
        val data = authorized(ctx, "/order/create", mapOf("package_id" to packageId), post = true).objectData()
        return data.value("rid")?.takeIf(String::isNotBlank) ?: throw IOException("订单号缺失")
    }

    suspend fun pay(ctx: Context, rid: String, method: PaymentMethod): String {
        val data = authorized(
            ctx,
            "/order/pay",
            mapOf("pay_mode" to method.mode.toString(), "rid" to rid),
            post = true
        ).objectData()
        // A blank or missing rid in the reply is accepted; only a non-blank rid that differs from
        // the requested one fails.
        if (data.value("rid")?.ifBlank { null }?.let { it != rid } == true) throw IOException("订单号不匹配")
        return data.value("url")?.takeIf(String::isNotBlank) ?: throw IOException("支付地址缺失")
    }

    suspend fun orderStatus(ctx: Context, rid: String): OrderStatus {
        // A missing status falls back to Int.MIN_VALUE, which goes through the same entry match; a
        // value that matches no entry throws.
        val raw = authorized(ctx, "/order/status", mapOf("rid" to rid)).objectData().optInt("status", Int.MIN_VALUE)
        return OrderStatus.entries.firstOrNull { it.value == raw } ?: throw IOException("订单状态未知")
    }

    suspend fun version(ctx: Context): MemberVersion {
        val item = authorized(ctx, "/version/index").objectData()
        // A missing isupdate becomes -1 and, like any value other than 0 or 1, throws.
        val status = item.optInt("isupdate", -1).takeIf { it in 0..1 } ?: throw IOException("更新状态缺失")
        return MemberVersion(
            item.value("ver").orEmpty(),
            status == 1,
            item.optInt("forcedupdate") == 1,
            item.value("desc").orEmpty(),
            item.value("download")
        )
    }

    private suspend fun authorized(
        ctx: Context,
        path: String,
        parameters: Map<String, String> = emptyMap(),
        post: Boolean = false
    ): JSONObject = withContext(Dispatchers.IO) {
        val token = token(ctx)
        try {
            request(ctx, path, token, parameters, post)
        } catch (error: MemberApiException) {
            // 3003: the token was rejected, activate again and retry once
            if (error.code != 3003) throw error
            // Passing the rejected token as expired makes token() skip a cached value equal to it;
            // if another coroutine already stored a newer token, that one is reused without
            // activating again.
            request(ctx, path, token(ctx, token), parameters, post)
        }
    }

    private suspend fun token(ctx: Context, expired: String? = null): String = sessionLock.withLock {
        val store = prefs(ctx)
        // Returns the cached token unless it is blank or is the one just rejected.
        store.getString("token", null)?.takeIf(String::isNotBlank)?.takeIf { it != expired }?.let { return@withLock it }
        // Activation sends no token and posts its fields as a JSON body.
        val token = request(ctx, "/device/activation", null, post = true, jsonPost = true)
            .objectData().value("token")?.takeIf(String::isNotBlank)
            ?: throw IOException("激活令牌缺失")
        store.edit().putString("token", token).apply()
        token
    }

    private fun request(
        ctx: Context,
        path: String,
        token: String?,
        parameters: Map<String, String> = emptyMap(),
        post: Boolean = false,
        jsonPost: Boolean = false
    ): JSONObject {
        if (!enabled) throw IllegalStateException("会员服务尚未配置")
        val agent = sortedFields(
            mapOf(
                "platform" to "android",
                "app_name" to "galvolia",
                "app_version" to BuildConfig.VERSION_NAME,
                "device_id" to MemberDevice.number(ctx),
                "appid" to PLATFORM_APPID,
                "bundle_id" to "com.exivo.connect.fcm",
                "channel" to "web01",
                "imei" to "",
                "oaid" to "",
                "android_id" to MemberDevice.androidId(ctx),
                "sn" to "sn",
                "os" to "android",
                "os_version" to Build.VERSION.RELEASE,
                "device_model" to Build.MODEL,
                "device_brand" to Build.BRAND,
                "build" to "".ifBlank { "197" },
                "secret" to "YOUR_DEVICE_SECRET"
            ) + (if (token == null) emptyMap() else mapOf("token" to token))
        )
        // body_time is added before signing so every request carries a fresh timestamp inside the
        // signature.
        val tokenParams = parameters + ("body_time" to System.currentTimeMillis().toString())
        // The signature covers the header fields, the parameters and the path; sign is appended
        // only afterwards, so it is not part of its own input.
        val signature = requestSignature(APP_SECRET, agent, tokenParams, path)
        val values = tokenParams + ("sign" to signature)
        val query = values.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        // GET carries the signed query in the URL; POST sends the same pairs in the body instead.
        val url = checkNotNull(base).resolve(if (post) path else "$path?$query").toURL()
        val connection = url.openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx reply fails the 2xx check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.requestMethod = if (post) "POST" else "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Voice-Agent", agent)
        try {
            if (post) {
                // jsonPost sends the signed pairs as one JSON object; otherwise the form-encoded
                // query string is sent.
                val body = (if (jsonPost) JSONObject(values).toString() else query).toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    if (jsonPost) "application/json; charset=UTF-8"
                    else "application/x-www-form-urlencoded; charset=UTF-8"
                )
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status !in 200..299) throw IOException("会员服务 HTTP $status")
            val root = connection.inputStream.bufferedReader().use { reader ->
                if (path == MODEL_LIST) {
                    // the model list is read with a 1 MiB cap
                    val text = StringBuilder()
                    val buffer = CharArray(8_192)
                    while (true) {
                        val count = reader.read(buffer)
                        if (count < 0) break
                        // Counts characters, not bytes: with 1_044_000 characters read, another
                        // full 8_192-character chunk gives 1_052_192, which is over 1_048_576 and
                        // throws.
                        if (text.length + count > 1_048_576) throw IOException("接口响应过大")
                        text.appendRange(buffer, 0, count)
                    }
                    JSONObject(text.toString())
                } else {
                    JSONObject(reader.readText())
                }
            }
            val code = root.optInt("code", -1)
            // A missing code reads as -1 and is rejected like any code other than 200;
            // MemberApiException keeps the code so authorized can spot 3003.
            if (code != 200) {
                val message = root.value("msg")?.takeIf(String::isNotBlank)
                    ?: "会员服务暂时不可用（$code）"
                throw MemberApiException(code, message)
            }
            return root
        } finally {
            // Runs on success and on every throw, so each request closes its connection.
            connection.disconnect()
        }
    }

    /**
     * A string data field is parsed when it starts with { or [ after leading whitespace, any other
     * string gives null, and non-string values are returned as they are.
     */
    private fun data(root: JSONObject): Any? = when (val value = root.opt("data")) {
        is String -> when (value.trimStart().firstOrNull()) {
            '{' -> JSONObject(value)
            '[' -> JSONArray(value)
            else -> null
        }
        else -> value
    }

    /**
     * Fails when data is missing, is an array, or is text that does not hold an object.
     */
    private fun JSONObject.objectData(): JSONObject = data(this) as? JSONObject ?: throw IOException("会员服务数据无效")

    /**
     * Missing keys and JSON null both give null; numbers come back as their text form.
     */
    private fun JSONObject.value(key: String): String? =
        if (isNull(key)) null else optString(key)

    /**
     * Accepts only non-negative decimals and writes them without exponent, so "1.5e1" becomes "15"
     * and "-3" gives null.
     */
    private fun JSONObject.price(key: String): String? =
        value(key)?.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO }?.toPlainString()
}

/**
 * Truncates through BigDecimal, so "2.9" gives 2; other types or unparsable text give 0.
 */
fun vipLevelOf(value: Any?): Int {
    val text = when (value) {
        is Number -> value.toString()
        is String -> value
        else -> null
    } ?: return 0
    return text.trim().toBigDecimalOrNull()?.toInt() ?: 0
}

/**
 * Lowercase hex of the input's UTF-8 bytes, two digits per byte.
 */
private fun digest(algorithm: String, input: String): String =
    MessageDigest.getInstance(algorithm)
        .digest(input.toByteArray())
        .joinToString("") { "%02x".format(it) }

fun deviceNumberFor(identity: String, applicationId: String): String =
    digest("MD5", identity + "unknown" + applicationId).takeLast(16)

/**
 * Sorted by key and joined as a=1&b=2, with nothing escaped.
 */
private fun sortedFields(fields: Map<String, String>): String =
    fields.toSortedMap().entries.joinToString("&") { (key, value) -> "$key=$value" }

/**
 * A leading slash on path is dropped before hashing, so "/v1" and "v1" sign alike.
 */
fun requestSignature(appSign: String, agent: String, fields: Map<String, String>, path: String): String =
    digest("SHA-256", appSign + agent + "|" + sortedFields(fields) + "|" + path.removePrefix("/"))

// Any https host is accepted; plain http only for the download host.
fun memberUri(value: String): URI? = runCatching { URI(value.trim()) }.getOrNull()
    ?.takeIf {
        // Needs a host and no user info; parse failures also give null.
        it.host != null &&
            it.userInfo == null &&
            (it.scheme.equals("https", true) ||
                it.scheme.equals("http", true) && it.host.equals("member-downloads.example", true))
    }
