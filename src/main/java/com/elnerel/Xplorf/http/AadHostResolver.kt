package com.elnerel.Xplorf.http

import android.net.Uri
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URL

/**
 * Asks Azure AD instance discovery which host serves the authority of a sign-in URL, so login
 * goes to the cloud's preferred network host.
 */
object AadHostResolver {
    private val hosts = HashMap<String, String>()

    /** The preferred host for url's host, or null when discovery fails or knows no such host. */
    fun resolveHost(url: URL): String? {
        synchronized(hosts) { hosts[url.host]?.let { return it } }
        val authorize = "https://${url.host}/common/oauth2/v2.0/authorize"
        val response = try {
            HttpRequest(
                url = "https://${url.host}/common/discovery/instance?api-version=1.1&authorization_endpoint=" + Uri.encode(authorize),
                method = "GET",
                body = null,
                contentType = null
            ).send()
        } catch (e: IOException) {
            return null
        }
        if (response.code != 200) return null
        return try {
            val metadata = JSONObject(response.body).optJSONArray("metadata") ?: return null
            for (i in 0 until metadata.length()) {
                val m = metadata.getJSONObject(i)
                val aliases = m.optJSONArray("aliases") ?: continue
                for (j in 0 until aliases.length()) {
                    if (aliases.getString(j).equals(url.host, ignoreCase = true)) {
                        val host = m.getString("preferred_network")
                        synchronized(hosts) { hosts[url.host] = host }
                        return host
                    }
                }
            }
            null
        } catch (e: JSONException) {
            null
        }
    }
}
