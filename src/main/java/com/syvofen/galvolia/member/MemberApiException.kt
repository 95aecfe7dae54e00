/*
 * An IOException that also carries a numeric code with its message.
 */
package com.syvofen.galvolia.member

import java.io.IOException

class MemberApiException(val code: Int, message: String) : IOException(message)
