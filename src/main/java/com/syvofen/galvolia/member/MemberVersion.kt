/*
 * Describes an app version: availability, whether forced, release notes, optional download.
 */
package com.syvofen.galvolia.member

data class MemberVersion(
    val name: String,
    val available: Boolean,
    val forced: Boolean,
    val notes: String,
    val download: String?,
)
