/*
 * Shared helpers for the member API: level parsing, hashing, request signing and URI checks.
 */
package com.syvofen.galvolia.member

import java.net.URI
import java.security.MessageDigest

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
