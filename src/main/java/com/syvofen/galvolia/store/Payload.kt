/*
 * If path has no slash, name defaults to the whole path.
 */
package com.syvofen.galvolia.store

data class Payload(val path: String, val bytes: Long, val hash: String, val downloadUrl: String? = null, val name: String = path.substringAfterLast('/'))
