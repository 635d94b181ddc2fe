package com.elnerel.Xplorf.FileSystem.wifi

import com.elnerel.Xplorf.utils.HttpServer.Headers

/** Responses of the Wi-Fi share server that carry their own headers. */
object WifiResponses {
	/** The payload with the headers, and with an ETag when etag is given. */
	class WithHeaders(payload: Any?, override val headers: Headers, etag: String? = null) : WifiShareServer.ResponseBody(payload) {
		init {
			if (etag != null) headers["ETag"] = etag
		}
	}
}
