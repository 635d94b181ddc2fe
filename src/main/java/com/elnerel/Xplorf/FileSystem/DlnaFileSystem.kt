/*
 * Presents the DLNA/UPnP media servers on the local network as a read-only file system that can be
 * browsed. A root entry starts a jUPnP service and searches for MediaServer devices. It lists each
 * media server that offers a ContentDirectory service, plus other discovered devices, which expand
 * into their embedded devices. It shuts the service down when nothing is found or once it is added
 * to a pane. Listing a server or one of its folders pages through ContentDirectory Browse calls.
 * Containers become folder entries and items become entries whose id is JSON holding the item id
 * and its resource URIs. Opening a file parses that JSON back and streams the chosen resource over
 * HTTP, using a byte range for non-zero offsets, while every create, delete, move and rename check
 * answers false and writing throws.
 */
package com.elnerel.Xplorf.FileSystem

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.ralrevel.EmptyInputStream
import com.ralrevel.MimeTypes
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.FileSystem.BaseFileSystem.DirListing
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.FileSystem.net.HttpEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
import com.elnerel.Xplorf.FileSystem.net.ServerEntry.Companion.addHttpRange
import com.elnerel.Xplorf.FileSystem.net.ServerFileSystem
import com.elnerel.Xplorf.entry.AudioEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ImageEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.MimeTyped
import com.elnerel.Xplorf.pane.PaneItemHolder
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.JsonBacked
import org.json.JSONObject
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.EnumSet
import java.util.HashMap
import kotlin.math.abs
import org.jupnp.DefaultUpnpServiceConfiguration
import org.jupnp.UpnpService
import org.jupnp.UpnpServiceImpl
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.StreamRequestMessage
import org.jupnp.model.message.UpnpRequest
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.message.header.UDADeviceTypeHeader
import org.jupnp.model.meta.Device
import org.jupnp.model.meta.Icon
import org.jupnp.model.meta.RemoteDevice
import org.jupnp.model.types.UDADeviceType
import org.jupnp.model.types.UDAServiceType
import org.jupnp.registry.DefaultRegistryListener
import org.jupnp.registry.Registry
import org.jupnp.support.contentdirectory.callback.Browse
import org.jupnp.support.model.BrowseFlag
import org.jupnp.support.model.BrowseResult
import org.jupnp.support.model.DIDLContent
import org.jupnp.support.model.DIDLObject
import org.jupnp.support.model.Res
import org.jupnp.support.model.dlna.DLNAAttribute
import org.jupnp.support.model.dlna.DLNAOperations
import org.jupnp.support.model.dlna.DLNAProfiles
import org.jupnp.support.model.dlna.DLNAProtocolInfo
import org.jupnp.support.model.item.Item

class DlnaFileSystem(app: App) : ServerFileSystem<DlnaFileSystem.DlnaServerEntry>(app) {

    /**
     * Maps a MIME type to the file extension returned by the MimeTypes lookup; it is filled lazily
     * by decodeCached and read while items are listed.
     */
    private val decodeCache = HashMap<String, String?>()

    override val typeName get() = _name
    override val scheme get() = _id

    /**
     * Nothing on a DLNA server can be deleted, so this reports failure for every entry without any
     * network call.
     */
    override fun delete2(le: ListEntry, parentDeleted: Boolean): Boolean = false

    override fun canCreateDir(parent: DirEntry): Boolean = false
    override fun canDelete(de: DirEntry): Boolean = false
    override fun canCreateFile(de: DirEntry): Boolean = false
    override fun canMove(le: ListEntry): Boolean = false
    fun canShare(le: ListEntry): Boolean = false
    override fun canRename(le: ListEntry): Boolean = false


    fun createRoot(): DirEntry = DlnaMediaServerRoot(this)

    /**
     * Sends a listing either to the root, which runs device discovery, or to the server that owns
     * the directory. For a server, the owning server entry lists its files, then archive entries
     * are appended, and for HTTP entries the child names are refreshed from the result.
     */
    override fun listDirectory(lister: DirListing) {
        val de = lister.parentDir
        try {
            if (de is DlnaMediaServerRoot) {
                de.scanDevices(lister)
            } else {
                val provider = de as ServerFileSystem.ServerProvider
                val server = provider.server
                // Listing the server entry itself starts from an empty path rather than a
                // container path.
                if (server == de) lister.resetPath("")
                server.resetText()
                server.listFiles(lister)
                server.addArchiveEntries(lister)
                (provider as? HttpEntry)?.childNames?.let { names ->
                    names.clear()
                    // The name set is rebuilt from scratch so it holds exactly the names of this
                    // listing.
                    lister.entries.forEach { names.add(it.name) }
                }
            }
        } catch (e: java.util.concurrent.CancellationException) {
            // Cancellation is rethrown so a cancelled listing is not reported as an error on the
            // server entry.
            throw e
        } catch (e: Exception) {
            lister.handleListingError(e)
            if (!lister.isCancelled) {
                // The error text is shown on the server entry only when the listing was not
                // cancelled, so an aborted listing leaves the entry's text unchanged.
                findServer(de)?.setText2(e.messageOrClassName)
            }
        }
    }

    /**
     * Root entry that owns the UPnP service and the list of devices collected by the registry
     * listener; scanDevices fills the listing from that list.
     */
    private class DlnaMediaServerRoot(fs: BaseFileSystem) : MessageEntry(fs) {
        init {
            setIconRes(R.drawable.le_dlna)
        }

        /**
         * Written by registry callbacks on jUPnP threads and read by scanDevices, so every access
         * is synchronized on the list.
         */
        private val devices = ArrayList<Device<*, *, *>>()
        private var upnp: UpnpService? = null

        /**
         * Media servers become content directory entries, but only if they expose a
         * ContentDirectory service. Any other device becomes a generic entry whose listing shows
         * its embedded devices. Nothing is added once the service has been stopped.
         */
        private fun addDevice(lister: DirListing, dev: Device<*, *, *>) {
            val upnp = upnp ?: return
            var entry: DirEntry? = null
            if (dev.type?.implementsVersion(MEDIA_SERVER) == true) {
                val de = DlnaContentDirectory(fileSystem, upnp, dev)
                if (de.service != null) {
                    entry = de
                }
            } else {
                // While a filter is active, devices that are not media servers are left out
                // entirely.
                if (lister.hasFilter) return
                entry = object : DlnaServerEntry(fileSystem, upnp, dev) {
                    override fun listFiles(lister: DirListing) {
                        if (device.hasEmbeddedDevices()) this@DlnaMediaServerRoot.addEmbedded(lister, device)
                    }
                }.apply {
                    isExpandable = dev.hasEmbeddedDevices()
                    busy = true
                }
            }

            if (entry != null) lister.addEntry(entry)
        }

        fun addEmbedded(lister: DirListing, dev: Device<*, *, *>) {
            dev.embeddedDevices?.forEach {
                addDevice(lister, it)
            }
        }

        /**
         * Runs on the listing thread and blocks while the search runs, then adds every device
         * collected so far.
         */
        fun scanDevices(lister: DirListing) {
            synchronized(devices) { devices.clear() }

            // The service is created once and reused by later scans until stopScan shuts it down.
            if (upnp == null) {
                val s = UpnpServiceImpl(DefaultUpnpServiceConfiguration())
                s.startup()
                s.registry.addListener(listener)
                upnp = s
            }

            upnp?.let { upnp ->
                try {
                    // A failure to enable the router is only printed and the search still goes
                    // ahead.
                    upnp.router.enable()
                } catch (e: Exception) { e.printStackTrace() }
                // The search for media servers is sent 4 times, 400 ms apart, with MX 1 s
                val searchThread = Thread {
                    try {
                        repeat(4) {
                            upnp.controlPoint.search(UDADeviceTypeHeader(MEDIA_SERVER), 1)
                            Thread.sleep(400)
                        }
                    } catch (_: InterruptedException) {
                    }
                }.apply { start() }
                // The lock is local and never notified, so these waits act as timed pauses: 2 s
                // first, then 100 ms steps while descriptors are pending, up to 10 s more. With
                // the 500 ms join after it, a scan takes at most about 12.5 s.
                try {
                    val lock  = Object()
                    synchronized(lock) {
                        lock.wait(2000)
                        val end = System.currentTimeMillis() + 10000
                        // wait until the router has fetched the device descriptors, at most 10 s
                        while (listener.pending > 0 && System.currentTimeMillis() <= end)
                            lock.wait(100)
                        if (listener.pending > 0) Log.w("AppLog", "Still retrieving DLNA descriptors")
                    }
                    searchThread.join(500)
                } catch (e: InterruptedException) { e.printStackTrace() }

                // Iterates under the list lock so registry callbacks cannot change the list
                // mid-loop.
                synchronized(devices) {
                    devices.forEach {
                        addDevice(lister, it)
                    }
                }
                // When discovery found nothing, the service is shut down; the next scan creates a
                // new one.
                if (lister.entries.isEmpty())
                    stopScan()
            }
        }

        /**
         * Detaches the listener before shutdown and clears the field, so addDevice and the next
         * scan see that no service is running.
         */
        fun stopScan() {
            synchronized(this) {
                upnp?.let { s ->
                    s.registry.removeListener(listener)
                    s.shutdown()
                    upnp = null
                }
            }
        }

        override fun onPaneAdded(pane: Pane) {
            super.onPaneAdded(pane)
            // Once the root is shown in a pane, discovery is stopped and the listed devices keep
            // the service reference they were built with.
            stopScan()
        }


        /**
         * Tracks descriptor fetches through pending, which rises when remote discovery starts and
         * falls when it fails or the device is added. Added, removed and updated devices are
         * mirrored into the devices list.
         */
        private val listener = object : DefaultRegistryListener() {
            /** Devices whose descriptors are still being fetched. */
            @Volatile
            var pending = 0

            override fun remoteDeviceDiscoveryStarted(registry: Registry, device: RemoteDevice) { pending++ }

            override fun remoteDeviceDiscoveryFailed(registry: Registry, device: RemoteDevice, ex: Exception?) { pending-- }

            override fun remoteDeviceAdded(registry: Registry, device: RemoteDevice) {
                pending--
                super.remoteDeviceAdded(registry, device)
            }

            override fun deviceAdded(registry: Registry, dev: Device<*, *, *>) { synchronized(devices) { devices.add(dev) } }

            override fun deviceRemoved(registry: Registry, dev: Device<*, *, *>) { synchronized(devices) { devices.remove(dev) } }

            // Removing and re-adding replaces the stored device with the updated one and moves it
            // to the end of the list.
            override fun remoteDeviceUpdated(registry: Registry, dev: RemoteDevice) {
                synchronized(devices) {
                    devices.remove(dev)
                    devices.add(dev)
                }
            }
        }
    }

    /**
     * Base entry for one UPnP device; it takes its name, icon and manufacturer text from the
     * device description.
     */
    abstract class DlnaServerEntry(fs: BaseFileSystem, protected val controlPoint: UpnpService, protected val device: Device<*, *, *>) : ServerEntry(fs) {

        private val bitmap: Bitmap?

        init {
            setIconRes(R.drawable.le_device_saved)
            // The name falls back from friendly name to model name to an empty string when both
            // are missing or empty.
            var name = ""
            device.details?.let { info ->
                info.friendlyName?.let {
                    if (it.isNotEmpty())
                        name = it
                }

                if (name.isEmpty())
                    name = info.modelDetails?.modelName ?: ""
            }

            this.name = name

            var bm: Bitmap? = null
            if (device is RemoteDevice) {
                val icons = device.icons
                if (icons != null) {
                    // pick the icon closest to 70x70 pixels, preferring PNG
                    var icon: Icon? = null
                    // Keeps the icon whose pixel area is closest to 70×70 = 4900. For example,
                    // 48×48 scores |4900−2304| = 2596 and 120×120 scores 9500, so 48×48 wins. Once
                    // a PNG is chosen, non-PNG icons are skipped, and the first PNG after a
                    // non-PNG choice always replaces it because the best score is reset.
                    var pos = Integer.MAX_VALUE
                    for (ic in icons) {
                        if (icon != null) {
                            val isPng = ic.mimeType?.toString() == "image/png"
                            val iconIsPng = icon.mimeType?.toString() == "image/png"
                            if (iconIsPng && !isPng) continue
                            if (isPng && !iconIsPng)
                                pos = Integer.MAX_VALUE

                        }
                        val npos = abs(70 * 70 - ic.width * ic.height)
                        if (npos < pos) {
                            pos = npos
                            icon = ic
                        }
                    }

                    icon?.let { ic ->
                        val url = device.normalizeURI(ic.uri)
                        val req = StreamRequestMessage(UpnpRequest.Method.GET, url)
                        // The icon is fetched synchronously through the router, so building the
                        // entry waits for this request. A missing response or body, or undecodable
                        // bytes, leaves the bitmap null.
                        val rsp = controlPoint.router.send(req)
                        val body = rsp?.bodyBytes
                        if (body != null)
                            bm = BitmapFactory.decodeByteArray(body, 0, body.size)
                    }
                }
            }
            bitmap = bm

            // Sets the secondary text to the manufacturer, or an empty string when the device
            // gives none.
            resetText()
        }

        /**
         * Always throws; declared Nothing so callers such as openOutputStream can return its
         * result as any type.
         */
        open fun notSupported(le: ListEntry, name: String?, size: Long, lastModified: Long?): Nothing = throw IOException("Not supported")

        override fun bindViewHolder(vh: PaneItemHolder) {
            super.bindViewHolder(vh)
            // A downloaded device icon, when present, replaces the resource icon set in init.
            bitmap?.let { vh.iconView?.setImageBitmap(it) }
        }

        final override fun resetText() {
            setPlainText(device.details?.manufacturerDetails?.manufacturer ?: "")
        }

        override fun openOutputStream(le: ListEntry, fileName: String?, totalSize: Long, lastModified: Long?): OutputStream = notSupported(le, fileName, totalSize, lastModified)
    }

    /**
     * JSON form of a ContentDirectory object: its id and, for items, each resource's URI and DLNA
     * profile code. Its toString text is stored as the id of listed entries.
     */
    class DlnaItem(js: JSONObject) : JsonBacked(js) {
        var id by RequiredStringProperty()
        var res by ListProperty(null, ::DlnaResource)

        class DlnaResource(js: JSONObject) : JsonBacked(js) {
            var uri by RequiredStringProperty()
            var attr by StringProperty()
        }

        constructor(id: String) : this(JSONObject()) {
            this.id = id
        }

        /**
         * Resource URIs missing a value are stored as empty strings. The attribute is the
         * DLNA.ORG_PN profile code, such as JPEG_TN, or absent when protocol info does not give
         * one.
         */
        constructor(c: Item) : this(JSONObject()) {
            id = c.id
            res = c.resources.map { s ->
                DlnaResource(JSONObject()).apply {
                    uri = s.value ?: ""
                    dlnaAttribute(s, DLNAAttribute.Type.DLNA_ORG_PN)?.let { pn ->
                        attr = (pn.value as DLNAProfiles?)?.code
                    }
                }
            }
        }

        override fun toString(): String {
            return json.toString()
        }
    }

    private class DlnaContentDirectory(fs: BaseFileSystem, controlPoint: UpnpService, dev: Device<*, *, *>) : DlnaServerEntry(fs, controlPoint, dev) {
        companion object {
            /**
             * Parses an entry id back into a DlnaItem; check throws IllegalStateException when the
             * entry is not a ServerParams entry.
             */
            fun fromEntry(le: ListEntry): DlnaItem {
                check(le is ServerEntry.ServerParams)
                return DlnaItem(JSONObject(le.id))
            }
        }

        /**
         * The first ContentDirectory service of the device, or null, in which case addDevice does
         * not list the device.
         */
        val service = device.services?.firstOrNull { it?.serviceType?.implementsVersion(CONTENT_DIRECTORY) == true }

        /**
         * Walks up through nested content directory entries until it reaches the root entry, or
         * returns null if another kind of parent is met first.
         */
        private fun findRoot(): DlnaMediaServerRoot? =
            if (parent is DlnaMediaServerRoot) parent as DlnaMediaServerRoot
            else (parent as? DlnaContentDirectory)?.findRoot()

        // -1 = not known yet, 1 = server supports byte ranges, 0 = it doesn't
        private var featureFlag = -1

        /**
         * Browses the direct children of a container, page by page, on the calling thread. The
         * server's own entry browses object id 0, the ContentDirectory root, while a folder entry
         * browses the id stored in its JSON.
         */
        override fun listFiles(lister: DirListing) {
            var startId = "0"

            if (lister.parentDir == this) {
                lister.resetPath("")
                if (device.hasEmbeddedDevices()) {
                    // Embedded devices of the server are listed next to its root content.
                    findRoot()?.addEmbedded(lister, device)
                }
            } else startId = DlnaContentDirectory.fromEntry(lister.parentDir).id

            // Single-element arrays let the anonymous Browse callback update the page counters.
            val startFrom = intArrayOf(0)
            val total = intArrayOf(0)
            // Repeats Browse from the next unread index until the returned count reaches
            // TotalMatches. For example, 250 matches served 100 at a time need calls starting at
            // 0, 100 and 200.
            do {
                object : Browse(service, startId, BrowseFlag.DIRECT_CHILDREN, "*", startFrom[0].toLong(), null) {
                    override fun failure(invocation: ActionInvocation<*>?, response: UpnpResponse?, msg: String) {
                        setText2(msg)
                    }

                    override fun updateStatus(status: Status?) {
                    }

                    /**
                     * Returning true lets the Browse callback go on to parse the DIDL and call
                     * received.
                     */
                    override fun receivedRaw(invocation: ActionInvocation<*>?, count_: BrowseResult): Boolean {
                        startFrom[0] += count_.countLong.toInt()
                        total[0] = count_.totalMatchesLong.toInt()
                        return true
                    }

                    override fun received(invocation: ActionInvocation<*>?, didl: DIDLContent) {
                        for (c in didl.containers) {
                            val item = DlnaItem(c.id).toString()
                            val entry = ServerEntry.ServerParamFolder(this@DlnaContentDirectory, item).apply {
                                // A container whose child count is zero is not expandable; an
                                // unknown (null) count still counts as expandable.
                                isExpandable = c.childCount != 0
                            }
                            lister.addNamedEntry(entry, c.title)
                        }

                        for (c in didl.items) {
                            // Items with no resource are skipped, and the rest use only their
                            // first resource for size, MIME type and duration.
                            if (c.resources.isEmpty()) continue
                            val s = c.resources[0]

                            // Decided once per entry, from the first item listed: 1 when its
                            // DLNA.ORG_OP flags include RANGE, otherwise 0.
                            if (featureFlag == -1) {
                                val dlna_op = dlnaAttribute(s, DLNAAttribute.Type.DLNA_ORG_OP)
                                featureFlag = if (dlna_op != null && (dlna_op.value as EnumSet<*>).contains(DLNAOperations.RANGE)) 1 else 0
                            }

                            val item = DlnaItem(c).toString()
                            // The entry type follows the upnp:class, subclasses included: images,
                            // videos and audio get their own entry kinds and everything else is a
                            // plain file.
                            val entry: FileEntry = when {
                                isOfClass(c, "object.item.imageItem") -> ServerEntry.ServerDirectory(this@DlnaContentDirectory, item)
                                isOfClass(c, "object.item.videoItem") -> ServerEntry.ServerSpecialEntry(this@DlnaContentDirectory, item)
                                isOfClass(c, "object.item.audioItem") -> {
                                    ServerEntry.ServerLinkEntry(this@DlnaContentDirectory, item, null).apply {
                                        val m = AudioEntry.Metadata().apply {
                                            album = c.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM::class.java)
                                            c.getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST::class.java)?.let { artist = it.name }
                                            title = c.title
                                            duration = parseDuration(s.duration)
                                            // Bitrate is multiplied by 8 and divided by 1000, so
                                            // 40000 becomes 320.
                                            s.bitrate?.let { bitRate = (it * 8 / 1000).toInt() }
                                            c.getFirstPropertyValue(DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER::class.java)?.let { trackIndex = it }
                                        }
                                        fromJson(m.json)
                                    }
                                }
                                else -> ServerEntry.ServerFile(this@DlnaContentDirectory, item)
                            }
                            // A size of -1 is treated as unknown and not set.
                            s.size?.let { if (it != -1L) entry.setSize(it) }
                            entry.setMimeType(s.protocolInfo?.contentFormat)

                            var title = c.title
                            entry.mimeType?.let { mime ->
                                (fileSystem as DlnaFileSystem).decodeCached(mime)?.let { ext ->
                                    val ext_ = ".$ext"
                                    // Appends the extension found for the MIME type unless the
                                    // title already ends with it. If the lookup gives mp3, "Song"
                                    // becomes "Song.mp3".
                                    if (!title.endsWith(ext_)) title += ext_
                                }
                            }

                            lister.addNamedEntry(entry, title)
                        }
                    }
                }.apply { controlPoint = this@DlnaContentDirectory.controlPoint.controlPoint }.run()
            } while (startFrom[0] < total[0])
        }

        /**
         * Picks a resource URI from the entry's JSON and opens it over HTTP, starting at byte ofs.
         */
        override fun openInputStream(le: ListEntry, mode: Int, ofs: Long): InputStream {
            val item = DlnaContentDirectory.fromEntry(le)
            var uri: String? = null
            if (le is ImageEntry) {
                // Image modes choose a JPEG size variant: 0 large, 1 thumbnail, 2 medium; other
                // modes, and non-image entries, use the first resource.
                val dim = when (mode) {
                    0 -> "_LRG"
                    1 -> "_TN"
                    2 -> "_MED"
                    else -> null
                }

                if (dim != null) {
                    // Matches a profile code made of JPEG plus the size suffix, e.g. JPEG_TN for
                    // mode 1.
                    uri = item.res.firstOrNull {
                        val a = it.attr
                        if (a != null && a.endsWith(dim)) {
                            val head = a.take(a.length - dim.length)
                            head == "JPEG"
                        } else
                            false
                    }?.uri
                }
            }

            if (uri == null)
                // With no matching variant the first resource is used, and an item without
                // resources raises FileNotFoundException.
                uri = item.res.getOrNull(0)?.uri ?: throw FileNotFoundException()

            val url = URL(uri)
            val conn = url.openConnection() as HttpURLConnection
            var httpErrorOk = 200
            // A non-zero offset sends a Range request, so only 206 counts as success; otherwise
            // only 200 does.
            if (ofs > 0) {
                conn.addHttpRange(ofs)
                httpErrorOk = 206
            }
            return when (val response = conn.responseCode) {
                httpErrorOk -> conn.inputStream
                416 -> { // range starting exactly at the end of the file: nothing left to read
                    // An empty stream is returned only when the entry has a known size equal to
                    // ofs; any other 416 is an error.
                    if (le !is MimeTyped || ofs != le.size)
                        throw IOException("HTTP error " + readErrorMessage(conn, response))
                    EmptyInputStream()
                }
                else -> throw IOException("HTTP error " + readErrorMessage(conn, response))
            }
        }

        /**
         * True only after a listing has found that the first item advertised the RANGE operation.
         */
        override fun supportsLogin(): Boolean = featureFlag == 1
    }

    companion object {
        private val _name = "DLNA"
        private val _id = "dlna"
        /**
         * Both types are matched with implementsVersion, which accepts the versions that check
         * allows rather than one exact version string.
         */
        private val MEDIA_SERVER = UDADeviceType("MediaServer")
        private val CONTENT_DIRECTORY = UDAServiceType("ContentDirectory")

        // DLNA attribute of the resource's protocol info
        private fun dlnaAttribute(r: Res, type: DLNAAttribute.Type): DLNAAttribute<*>? =
            r.protocolInfo?.let { DLNAProtocolInfo(it).getAttribute(type) }

        // upnp:class of the item is cls or one of its subclasses
        private fun isOfClass(item: Item, cls: String): Boolean =
            item.clazz?.value?.let { it == cls || it.startsWith("$cls.") } == true

        // Milliseconds of a duration "H+:MM:SS[.F]"
        private fun parseDuration(d: String?): Int? = d?.split(':')?.takeIf { it.size == 3 }?.let {
            // Needs exactly three colon-separated parts; "1:02:03.5" gives (3600 + 120 + 3.5) ×
            // 1000 = 3723500 ms, and a non-numeric part gives null.
            try {
                ((it[0].toInt() * 3600 + it[1].toInt() * 60 + it[2].toDouble()) * 1000).toInt()
            } catch (_: NumberFormatException) {
                null
            }
        }
    }

    /**
     * Returns the cached extension for a MIME type, asking MimeTypes on a miss. A stored null
     * reads the same as a miss, so types without an extension are looked up again on every call. A
     * null type returns null.
     */
    private fun decodeCached(s: String?): String? {
        s?.let {
            var sd = decodeCache[it]
            if (sd == null) {
                sd = MimeTypes.INSTANCE.extensionForMime(it)
                decodeCache[it] = sd
            }
            return sd
        }
        return null
    }
}
