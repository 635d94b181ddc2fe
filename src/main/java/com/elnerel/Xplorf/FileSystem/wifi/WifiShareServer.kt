/*
 * Runs an Android foreground service that serves files and commands over HTTP on the device's WiFi
 * address. onStartCommand checks WiFi and the IP address, then starts a WifiHttpServer and a
 * ConnectivityReceiver. Each request goes through handleRequest, then processRequest, then either
 * serveRequest (browser clients, which send the password as the "pass" query parameter) or the
 * x-api branch (Basic auth carrying the device UUID). Both end in routeRequest, which dispatches
 * the "cmd" parameter to a WifiShareEndpoint. ipAddress and ssid are shared by the receiver, the
 * server URL and the notification. onDestroy closes the server, unregisters the receiver and turns
 * WiFi off again if this service switched it on.
 */
package com.elnerel.Xplorf.FileSystem.wifi

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import com.selrevan.util.afterLastSlash
import com.selrevan.util.decodeBase64
import com.selrevan.util.fileExtension
import com.selrevan.util.lazyNone
import com.selrevan.util.messageOrClassName
import com.selrevan.util.pathNotNull
import com.selrevan.util.toHexString
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.Settings2
import com.elnerel.Xplorf.ZipArchive
import com.elnerel.Xplorf.utils.HttpServer
import com.elnerel.Xplorf.utils.HttpServer.Headers
import com.elnerel.Xplorf.utils.HttpServer.HttpException
import com.elnerel.Xplorf.utils.HttpServer.HttpResponse
import com.elnerel.Xplorf.utils.HttpServer.NotModified
import com.elnerel.Xplorf.utils.LicenseManager
import com.elnerel.Xplorf.utils.NetworkAddress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.GZIPOutputStream
import org.json.JSONObject
import androidx.core.app.NotificationCompat
import com.ralrevel.MimeTypes

class WifiShareServer: Service() {
    /**
     * Gives the 401 error its own Headers instance, so serveRequest can add a CORS header to it
     * before throwing.
     */
    private class AuthException(code: Int, msg: String, details: String)
        :HttpException(code, msg, details) {
        override val headers = Headers()
    }
    lateinit var app: App
    private lateinit var notificationManager: NotificationManager

    /**
     * String form of app.deviceUuid; x-api clients must send exactly this as the user part of
     * Basic auth, or they get 403.
     */
    private lateinit var deviceUuid: String
    /**
     * Holds the hashPassword result, never the plain text, so clients must send the hashed form in
     * "pass" or in Basic auth; it is null when no password or an empty one is stored.
     */
    private var password: String? = null
    private var readOnly = false
    private var hasDonated = false
    /**
     * IPv4 address as a Long; 0 means no WiFi address, which the url getter, onStartCommand and
     * the receiver all treat specially.
     */
    private var ipAddress = 0L
    private var ssid: String? = null
    /**
     * Read from prefs in onCreate, where -1 means unset; WifiHttpServer then falls back to port
     * 1111.
     */
    var port = 0
        private set
    /**
     * Set only when onStartCommand switched WiFi on itself, so onDestroy turns off only WiFi that
     * this service enabled.
     */
    private var wifiAutoEnabled = false
    private var connectivityReceiver: ConnectivityReceiver? = null

    private var httpServer: HttpServer? = null

    /**
     * Folder inside the APK's assets: with it, "/index.html" is looked up as
     * "assets/wifi/index.html".
     */
    private val assetFolder: String = "wifi"

    /**
     * Opens the app's own installed APK as a zip, so web assets and drawables are served straight
     * from it.
     */
    private val apkArchive by lazy { ZipArchive(File(applicationInfo.sourceDir)) }

    // Resources are read from the APK itself
    private val resourceArchive by lazy { apkArchive }

    /**
     * Null until onStartCommand has created the server, so the first notification from onCreate
     * has no content text.
     */
    val serverUrl: String?
        get() = httpServer?.url

    /**
     * Rebuilds from the shared lazy builder on each read, so the current URL and SSID replace the
     * previous text.
     */
    private val notification: Notification get() {
        val r = notificationBuilder.also {
            it.setContentText(serverUrl)
            it.setSubText(ssid)
        }
        val n = r.build()
        n.flags = n.flags or Notification.FLAG_SHOW_LIGHTS
        return n
    }

    private val notificationBuilder: NotificationCompat.Builder by lazyNone {
        // Tapping the notification opens Browser; the action below sends the "close" action to
        // this service, which onStartCommand handles by stopping.
        val pi = PendingIntent.getActivity(this, 0, Intent(this, Browser::class.java), 0)
        val title = "X-plore " + getText(R.string.wifi_server)

        val closeIntent = Intent("close", null, this, WifiShareServer::class.java)
        val pi2 = PendingIntent.getService(this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        NotificationCompat.Builder(app, "WiFi").apply {
            setSmallIcon(R.drawable.ic_stat_wifi_server)
            setColor(0xFF2490E8.toInt())
            setContentTitle(title)
            setContentIntent(pi)
            setOngoing(true)

            val ic = R.drawable.ic_close
            addAction(ic, getText(R.string.stop), pi2)

            // LED color
            setLights(0xFF0000FF.toInt(), 0, 0)
        }
    }

    /**
     * WiFi is switched back off only if this service enabled it and auto-enabling is still allowed
     * at destroy time.
     */
    private fun shouldEnableWifi() = wifiAutoEnabled && isAutoEnableAllowed

    private val isAutoEnableAllowed: Boolean get() {
        // On Android 10 (Q) and newer, auto-enabling is never allowed, whatever the preference
        // says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return false
        return app.prefs.getBoolean("wifi_auto_enable", false)
    }

    override fun onBind(intent: Intent): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        app = application as App
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        deviceUuid = app.deviceUuid.toString()

        val prefs = app.prefs
        readOnly = prefs.getBoolean("wifi_share_read_only", false)
        // Passed on as hasDonated and added as "hasDon" to JSON replies by routeRequest.
        hasDonated = !LicenseManager.isLocked(3)
        prefs.getString("wifi_share_password", null)?.let {
            if (it.isNotEmpty())
                password = hashPassword(it)
        }
        this.port = Settings2.helpers.readIntPref(prefs, "wifi_share_port", -1)

        // Goes into the foreground at once with a URL-less notification; onStartCommand posts it
        // again once the server exists.
        startForeground(ID, notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the server also releases its WiFi lock.
        try {
            httpServer?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        connectivityReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
        // Runs after the receiver is unregistered, so turning WiFi off here cannot trigger this
        // service's own connectivity handling.
        if (shouldEnableWifi()) {
            try {
                @Suppress("DEPRECATION")
                (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        app.notifyWifiServerState(1, this)
    }

    private inner class WifiHttpServer(wm: WifiManager, port: Int)
        :HttpServer("WiFi sharing", if (port != -1) port else 1111, 4 ) {
        override val url: String
            get() = if (ipAddress == 0L) "No WiFi IP address" else {
                val ip = ipAddress.toInt()
                "http://" + formatIp(ip) + ":" + this.port
            }

        override fun createSocketHandler(socket: Socket): SocketHandler = WifiSocketHandler(socket)

        override fun handleRequest(method: String, urlEncodedPath: String, offset: Long?, requestHeaders: Headers, reqBody: InputStream?): HttpResponse {
            // A ranged request's offset travels as an "offs" query parameter, e.g. "/a" becomes
            // "/a?offs=100" and "/?cmd=x" becomes "/?cmd=x&offs=100".
            val path = if (offset != null)
                urlEncodedPath + (if (urlEncodedPath.indexOf('?') == -1) '?' else '&') + "offs=" + offset
            else urlEncodedPath
            val resp = processRequest(method, path, requestHeaders, reqBody)
            val headers = resp.headers
            val contentType = headers?.get("Content-Type")
            // Only text responses are gzipped, and only if the client accepts it
            if ((resp.payload !is String && (contentType == null || !contentType.startsWith("text/")))
                    || !acceptsEncoding(requestHeaders, "gzip")
                    || (headers != null && headers.containsKey("Content-Encoding")))
                return resp
            val zipped: ByteArrayOutputStream
            // Non-String payloads are assumed to be streams here; the whole body is compressed in
            // memory, and available() is only the buffer size hint.
            if (resp.payload !is String) {
                val input = resp.payload as InputStream
                zipped = input.use { ins ->
                    ByteArrayOutputStream(ins.available()).also { bout ->
                        GZIPOutputStream(bout).use { ins.copyTo(it) }
                    }
                }
            } else {
                val bytes = resp.payload.toByteArray()
                zipped = ByteArrayOutputStream(bytes.size)
                GZIPOutputStream(zipped).use { it.write(bytes) }
            }
            return GzipBody(headers, ByteArrayInputStream(zipped.toByteArray()))
        }

        override fun close() {
            super.close()
            wifiLock.release()
        }

        /**
         * Created and acquired when the server is built, released in close; because it is not
         * reference counted, that single release frees it.
         */
        private val wifiLock: WifiManager.WifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "X-plore WiFi file sharing").also {
            it.setReferenceCounted(false)
            it.acquire()
        }

        /**
         * Holds a partial wake lock for each connection, so the device keeps the CPU awake while a
         * socket is served.
         */
        private inner class WifiSocketHandler(s: Socket): SocketHandler(s) {
            private val wakeLock: PowerManager.WakeLock

            init {
                val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xplore:WiFiServer")
                wakeLock.setReferenceCounted(false)
                // Released automatically after 10 minutes
                wakeLock.acquire(10*60*1000L)
            }

            override fun run() {
                try {
                    super.run()
                } finally {
                    wakeLock.release()
                }
            }
        }
    }

    /**
     * Adds gzip Content-Encoding to the original response headers, or to a new Headers object on
     * each read when the response had none.
     */
    private class GzipBody(private val responseHeaders: Headers?, payload: InputStream)
        : ResponseBody(payload) {
        override val headers: Headers
            get() = (responseHeaders ?: Headers()).also {
                it["Content-Encoding"] = "gzip"
            }
    }

    open class ResponseBody(val payload: Any?) : HttpResponse() {
        /**
         * JSON payloads declare their own content type; other payloads leave it to explicit
         * headers.
         */
        override val contentType: String? = if (payload is JSONObject) "application/json" else null

        override val payloadIsStream = payload is InputStream

        /**
         * A stream is returned as is; any other payload is sent as the bytes of its toString().
         */
        override fun openStream(): InputStream {
            return (payload as? InputStream)
                    ?: ByteArrayInputStream(payload.toString().toByteArray())
        }
    }

    /**
     * Endpoints are looked up by the "cmd" value; a missing command, an unknown command and a
     * handler that returns null all end in "Invalid command". In read-only mode any method other
     * than GET is refused with 403 before any handler runs.
     */
    private fun routeRequest(command: String?, method: String, uri: Uri, readOnly: Boolean, hasDonated: Boolean, reqBody: InputStream?, headers: Headers?): Any {
        val endpoint = handlers[command]
        if (endpoint != null) {
            if (readOnly && method != "GET")
                throw HttpException(403, "Forbidden", "Read-only access")
            val result = when (method) {
                "GET" -> endpoint.handleGet(this, uri, headers)
                "PUT" -> endpoint.handlePut(app, uri)
                "POST" -> endpoint.handlePost(app, uri, reqBody ?: throw IOException("Empty post data"), headers)
                "DELETE" -> endpoint.handleDelete(app, uri)
                else -> throw IOException("Unsupported method: $method")
            }
            if (result != null) {
                // JSON replies carry the server mode flags so the client can adjust its UI.
                if (result is JSONObject) {
                    if (readOnly)
                        result.put("read_only", true)
                    if (hasDonated)
                        result.put("hasDon", true)
                }
                return result
            }
        }
        throw IOException("Invalid command: $command")
    }

    fun serveRequest(method: String, uri: Uri, _readOnly: Boolean, hasDonated: Boolean, requestHeaders: Headers, reqBody: InputStream?, password: String?): ResponseBody {
        // Answers a CORS preflight with an empty body before any command or password handling.
        if (app.isCorsEnabled() && method == "OPTIONS") {
            val headers = Headers(
                "Access-Control-Allow-Origin", "*",
                "Access-Control-Allow-Methods", "POST, GET, PUT, DELETE, OPTIONS",
                "Access-Control-Allow-Headers", "Content-Type, x-bom"
            )
            return WifiResponses.WithHeaders(ByteArrayInputStream(ByteArray(0)), headers)
        }
        val command = getCommand(uri)
        var path = uri.pathNotNull
        // Without "cmd", the request is for a static file from the APK.
        if (command == null) {
            // If this is a request for asset file
            val ze: ZipArchive.ZipEntry?
            if (path.startsWith("/res")) {
                // "/res/foo.png" maps to "res/drawable-hdpi-v4/foo.png" and "/resx/foo.png" to
                // "res/drawable-xhdpi-v4/foo.png"; any other fifth character leaves the path
                // unchanged.
                when (path[4]) {
                    '/' -> {
                        path = "res/drawable-hdpi-v4" + path.substring(4)
                    }
                    'x' -> {
                        path = "res/drawable-xhdpi-v4" + path.substring(5)
                    }
                }
                var entry = resourceArchive.findEntry(path)
                // If the file is not in the mapped density folder, the xhdpi, xxhdpi and xxxhdpi
                // folders are tried in that order, by file name only.
                if (entry == null && path.startsWith("res/")) {
                    val name = afterLastSlash(path)
                    for (hdpi in arrayOf("xhdpi", "xxhdpi", "xxxhdpi")) {
                        entry = resourceArchive.findEntry("res/drawable-$hdpi-v4/$name")
                        if (entry != null)
                            break
                    }
                }
                ze = entry
            } else {
                if (path == "/")
                    path = "/index.html"
                path = "assets/$assetFolder$path"
                ze = apkArchive.findEntry(path)
            }
            if (ze == null)
                throw FileNotFoundException(path)

            // The ETag combines the app version with the entry CRC, so it changes when either
            // changes; a matching If-None-Match ends the request with NotModified.
            val etag = app.versionName + '/' + ze.crc
            val clientEtag = requestHeaders["if-none-match"]
            if (etag == clientEtag)
                throw NotModified()

            val headers = Headers()
            fileExtension(path)?.let { ext ->
                var contentType = MimeTypes.INSTANCE.mimeForExtension(ext)
                if (contentType == null) {
                    // Extensions unknown to MimeTypes: "js" gets a fixed type, "less" silently
                    // gets none, and any other is logged and sent without Content-Type.
                    contentType = when (ext) {
                        "less" -> null
                        "js" -> "text/javascript"
                        else -> null.also {
                            App.log("WiFi server: unknown extension: $ext")
                        }
                    }
                }
                contentType?.let { headers["Content-Type"] = it }
            }

            var resBody = ze.openRawStream()
            // A deflated zip entry is sent compressed as stored when the client accepts deflate;
            // otherwise it is inflated on the fly. Stored entries are sent raw. The
            // Content-Encoding set here stops handleRequest from gzipping again.
            if (ze.method == java.util.zip.ZipEntry.DEFLATED) {
                // If entry is compressed, return raw compressed data with correct headers if possible
                if (acceptsEncoding(requestHeaders, "deflate")) {
                    headers["Content-Encoding"] = "deflate"
                } else {
                    resBody = ze.newInflater(resBody)
                }
            }

            return WifiResponses.WithHeaders(resBody, headers, etag)
        }

        if (password != null) {
            // The password is checked only for known commands whose endpoint comes before PLAIN in
            // enum order; unknown commands go on to fail in routeRequest.
            handlers[command]?.let { endPoint ->
                // Verify the password
                if (endPoint < WifiShareEndpoint.PLAIN && password != uri.getQueryParameter("pass")) {
                    val e = AuthException(401, "Unauthorized", "Invalid password")
                    addCorsHeader(e.headers, requestHeaders)
                    throw e
                }
            }
        }

        // Whatever the endpoint returns is wrapped as a WithHeaders response, so the header edits
        // below always have a map to work on.
        val result = when (val response = routeRequest(command, method, uri, _readOnly, hasDonated, reqBody, requestHeaders)) {
            is JSONObject ->
                WifiResponses.WithHeaders(response.toString(), Headers("Content-Type", "application/json"))
            is ResponseBody -> response
            else -> WifiResponses.WithHeaders(response, Headers())
        }

        result.headers?.let { h ->
            if (app.isCorsEnabled())
                addCorsHeader(h, requestHeaders)
            // Responses without an ETag must be revalidated by the client.
            if ("ETag" !in h)
                h["Cache-Control"] = "no-cache"
        }

        return result
    }

    private fun processRequest(method: String, query: String, headers: Headers, reqBody: InputStream?): ResponseBody {
        val uri = Uri.parse(query)
        // A request without x-api is a browser request; x-api "1" uses Basic auth; any other value
        // is refused with 403.
        return when (headers["x-api"]) {
            null -> serveRequest(method, uri, readOnly, hasDonated, headers, reqBody, password)
            API_VERSION.toString() -> {
                val auth = headers["authorization"]
                        ?: throwUnauthorized("Missing authorization")
                if (!auth.startsWith("Basic "))
                    throwUnauthorized("Invalid auth")
                // Decodes "deviceId:pw" and splits it at the first colon, e.g. "abc:1f2e" gives
                // ("abc", "1f2e"); with no colon pw is null, which passes only when no password is
                // set.
                val (deviceId, pw) = String(auth.substring(6).decodeBase64(), Charsets.UTF_8)
                        .let {
                            val i = it.indexOf(':')
                            if (i != -1) {
                                it.substring(0, i) to it.substring(i+1)
                            } else {
                                it to null
                            }
                        }
                if (deviceUuid != deviceId)
                    throw HttpException(403, "Forbidden", "This is different device")
                if (password != pw)
                    throwUnauthorized("Invalid password")
                // Request headers are not passed to the endpoint here, and JSON is sent as its
                // string form.
                val body = routeRequest(getCommand(uri), method, uri, readOnly, hasDonated, reqBody, null).let {
                    if (it is JSONObject) it.toString() else it
                }
                ResponseBody(body)
            }
            else ->
                throw HttpException(403, "Forbidden", "Different API version")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "close") {
            stopSelf()
            return START_NOT_STICKY
        }

        // The server is created only once; later start commands just refresh the foreground
        // notification and the state.
        if (httpServer == null) {
            try {
                @Suppress("DEPRECATION")
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val conn = NetworkAddress.of(this)
                // The IP address is read before WiFi may be switched on below, so it can be 0 on
                // an auto-enabled start; the receiver fills it in later.
                ipAddress = conn?.ipAddress ?: 0L
                ssid = conn?.ssid

                wifiAutoEnabled = false
                if (!wm.isWifiEnabled) {
                    if (isAutoEnableAllowed) {
                        try {
                            wm.isWifiEnabled = true
                            wifiAutoEnabled = true
                        } catch (e: SecurityException) {
                            e.printStackTrace()
                        }
                    } else {
                        // With WiFi off and auto-enable not allowed, startup fails only if no
                        // address is known.
                        if (ipAddress == 0L) {
                            app.onWifiNotEnabled()
                            throwStartFailure("WiFi not enabled.")
                        }
                    }
                } else if (ipAddress == 0L) {
                    throwStartFailure("WiFi not connected.")
                }
                httpServer = WifiHttpServer(wm, port)
                connectivityReceiver = ConnectivityReceiver().also { r ->
                    registerReceiver(r, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                app.showToast(e.messageOrClassName, true)
                stopSelf()
                return START_NOT_STICKY
            }
        }

        startForeground(ID, notification)
        app.notifyWifiServerState(0, this)
        return START_STICKY
    }

    private inner class ConnectivityReceiver: BroadcastReceiver() {
        /**
         * Broadcasts that leave the address unchanged are ignored; a lost address stops the
         * service; a new address updates the state and the notification on the UI thread.
         */
        override fun onReceive(ctx: Context, intent: Intent) {
            val conn = NetworkAddress.of(app)
            val ipAddress = conn?.ipAddress ?: 0L
            if (this@WifiShareServer.ipAddress == ipAddress) return

            this@WifiShareServer.ipAddress = ipAddress
            ssid = conn?.ssid
            if (ipAddress == 0L) {
                // WiFi is disconnected
                stopSelf()
                return
            }

            // Connected -- update device URL
            App.runOnUi {
                app.notifyWifiServerState(2, this@WifiShareServer)
                notificationManager.notify(ID, notification)
            }
        }
    }

    companion object {
        private const val ID = 3

        private const val API_VERSION = 1

        /**
         * Maps each endpoint's path to its enum constant, which is how the "cmd" value selects a
         * handler.
         */
        private val handlers = WifiShareEndpoint.values().associateBy { it.path }

        val deviceName: String = Build.MANUFACTURER + " " + Build.MODEL

        /** Origin header a scanning device sends with its requests. */
        val origin: String get() = deviceName

        private fun formatIp(ip: Int): String {
            return (ip  shr 24 and 0xFF).toString() + '.' +
                    (ip  shr 16 and 0xFF) + '.' +
                    (ip  shr  8 and 0xFF) + '.' +
                    (ip and 0xFF)
        }

        /**
         * MD5 digest of the password's bytes, with bytes 0 to 5 XORed with bytes 6 to 11; the 6
         * resulting bytes are hex encoded and the last 4 digest bytes are not used. Returns null
         * if MD5 is unavailable.
         */
        fun hashPassword(pass: String) = try {
            val md5 = MessageDigest.getInstance("MD5")
            val encrypted = md5.digest(pass.toByteArray())
            // XOR the first 6 digest bytes with the next 6
            val folded = ByteArray(6) {
                (encrypted[it].toInt() xor encrypted[it + 6].toInt()).toByte()
            }
            folded.toHexString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            null
        }

        /**
         * Any failure while parsing the query becomes an IOException carrying the same message.
         */
        private fun getCommand(uri: Uri): String? =
            try { uri.getQueryParameter("cmd") } catch (e: Exception) {
                e.printStackTrace()
                throw IOException(e.message)
            }

        fun addCorsHeader(responseHeaders: Headers, requestHeaders: Headers) {
            // Adds the wildcard only for requests that send an Origin header, and never overwrites
            // a value already set.
            if (requestHeaders["origin"] != null && "Access-Control-Allow-Origin" !in responseHeaders) {
                responseHeaders["Access-Control-Allow-Origin"] = "*"
            }
        }

        /**
         * Splits Accept-Encoding at commas, drops ";q=" parameters and trims, so "gzip;q=1.0,
         * deflate" accepts both "gzip" and "deflate"; a missing header means nothing is accepted.
         */
        fun acceptsEncoding(params: Map<String, String>, encName: String): Boolean {
            params["accept-encoding"]?.let {
                for (accepted in it.split(',')) {
                    val i = accepted.indexOf(';')
                    val enc = if (i != -1) accepted.substring(0, i) else accepted
                    if (encName == enc.trim())
                        return true
                }
            }
            return false
        }

        private fun throwUnauthorized(msg: String): Nothing = throw HttpException(401, "Unauthorized", msg)
        private fun throwStartFailure(msg: String): Nothing = throw IOException("Can't start WiFi sharing.\n$msg")
    }
}
