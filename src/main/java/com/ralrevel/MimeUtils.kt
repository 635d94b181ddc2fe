package com.ralrevel

import java.util.Locale

/**
 * Helpers for MIME type strings such as "image/jpeg".
 */
object MimeUtils {
	/** The type in lower case without parameters: "Text/Plain; charset=utf-8" gives "text/plain". */
	@JvmStatic
	fun normalize(mime: String?): String? = mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)

	/** The part before '/', e.g. "image" for "image/jpeg"; null when there is no '/'. */
	@JvmStatic
	fun getMajorType(mime: String?): String? = mime?.takeIf { it.indexOf('/') > 0 }?.substringBefore('/')

	@JvmStatic
	fun getTopType(mime: String?): String? = getMajorType(mime)
}
