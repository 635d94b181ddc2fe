/*
 * Probes one address over HTTP for the WiFi share server's ping reply and turns a valid answer
 * into a server record paired with a browsable device entry. The overridden hooks give the
 * inherited scan entry its address range (the NetworkAddress passed in), its title and this
 * per-address probe. The port is read once when the scanner is created.
 */
package com.elnerel.Xplorf.FileSystem.wifi

import android.net.Uri
import com.selrevan.util.readAsString
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.Settings2
import com.elnerel.Xplorf.FileSystem.lan.RemoteServer
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerScanUtilEntry
import com.elnerel.Xplorf.entry.LevelItem
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.NetworkAddress
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class IpScanner(
    re: WifiRoot,
    savedServers: List<Uri>,
    pane: Pane,
    anchor: LevelItem.Anchor,
    private val scannedIp: NetworkAddress
) : ServerScanUtilEntry(
    re,
    savedServers,
    re.entries,
    pane,
    anchor
) {
    override var name: String = "Scanning WiFi"
    private val searchingTextRes = R.string.searching

    override fun createScanRange() = scannedIp
    override fun getTitle() = searchingTextRes

    /**
     * Read from the "wifi_share_port" preference with 1111 as the default, and fixed for the
     * scanner's lifetime.
     */
    private val port = Settings2.helpers.readIntPref(app.prefs, "wifi_share_port", 1111)

    override fun scanAddress(ip: String, statusCode: Int): Pair<RemoteServer, ServerEntry>? {
        try {
            val url = URL("http://$ip:$port/?cmd=${WifiShareEndpoint.PING.path}")
            val conn = url.openConnection() as HttpURLConnection
            // Timeouts are in milliseconds: 2 s to connect and 1 s to read, so a silent host fails
            // fast instead of stalling the probe.
            conn.readTimeout = 1000
            conn.connectTimeout = 2000
            conn.addRequestProperty("origin", WifiShareServer.origin)
            try {
                val data = conn.inputStream.readAsString()
                val res = JSONObject(data)
                val apiVersion = res.optInt("api_version", 1)
                // A reply without "api_version" counts as version 1; any other version is
                // rejected.
                if (apiVersion != 1)
                    return null
                // "device_uuid" is preferred; if it is missing or -1, "uuid" is required, and
                // getLong throws when that is absent too, which the outer catch turns into null.
                val uuid = res.optLong("device_uuid", -1).let { if (it == -1L) null else it } ?: res.getLong("uuid")
                // this device itself is listed only when allowed
                if (uuid == app.deviceUuid && !app.includeOwnDevice) return null

                // Falls back to the IP string when the device sends no name.
                val name = res.optString("device_name", ip)
                val server = WifiFileSystem.WifiServer(
                    ipAddr = ip,
                    scanStatusCode = statusCode,
                    name = name,
                    port = port,
                    deviceUuid = uuid
                )
                return server to WifiDevice(rootEntry.fileSystem, server)
            } finally {
                // Runs on every exit from the inner block, including returns and exceptions.
                conn.disconnect()
            }
        } catch (e: Exception) {
        }
        // Reached only after an exception such as a refused connection, a timeout or malformed
        // JSON, so such an address yields no server.
        return null
    }
}
