/*
 * A purchasable package with display strings; original price may be absent.
 */
package com.syvofen.galvolia.member

data class MemberPackage(val id: String, val title: String, val price: String, val original: String?)
