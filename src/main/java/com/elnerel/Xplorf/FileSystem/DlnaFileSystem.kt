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
import com.elnerel.Xplorf.FileSystem.net.ServerEntry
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

class DlnaFileSystem(app: App) : ServerFileSystem<DlnaFileSystem.DlnaServerEntry>(app) {

    private val decodeCache = HashMap<String, String?>()

    override fun getTypeName() = _name
    override fun getScheme() = _id

    override fun delete2(le: ListEntry, parentDeleted: Boolean): Boolean = false

    override fun canCreateDir(parent: DirEntry): Boolean = false
    override fun canDelete(de: DirEntry): Boolean = false
    override fun canCreateFile(de: DirEntry): Boolean = false
    override fun canMove(le: ListEntry): Boolean = false
    override fun canShare(le: ListEntry): Boolean = false
    override fun canRename(le: ListEntry): Boolean = false


    fun createRoot(): DirEntry = DlnaMediaServerRoot(this)

    override fun listDir(lister: DirListing) {
        val de = lister.parentDir
        try {
            // The DLNA root has no content of its own; listing it runs a device discovery instead.
            if (de is DlnaMediaServerRoot) {
                de.scanDevices(lister)
            } else {
                val provider = de as ServerFileSystem.ServerProviderEntry
                val server = provider.server
                if (server == de) lister.onServerRoot()
                server.resetText()
                server.listFiles(lister)
                server.afterListFiles(lister)
                (provider as? CloudFileSystem.HttpEntry)?.fileNames?.let { names ->
                    names.clear()
                    lister.result.forEach { names.add(it.name) }
                }
            }
        } catch (e: BaseFileSystem.CanceledException) {
            throw e
        } catch (e: Exception) {
            lister.setError(e)
            // The error text is shown on the server entry only when the user has not cancelled the
            // listing.
            if (!lister.task.isCancelled) {
                findServerEntry(de)?.setText2(e.messageOrClassName)
            }
        }
    }

    private class DlnaMediaServerRoot(fs: FileSystem) : MessageEntry(fs) {
        init {
            setIconRes(R.drawable.le_dlna)
        }

        private val devices = ArrayList<j.c.g.l.c_2>()
        private var upnp: j.c.c_2? = null

        private fun addDevice(lister: DirListing, dev: j.c.g.l.c_2) {
            val upnp = upnp ?: return
            var entry: DirEntry? = null
            if (dev.b?.a(MEDIA_SERVER) == true) {
                val de = DlnaContentDirectory(fileSystem, upnp, dev)
                // A media server without a ContentDirectory service cannot be browsed, so it is
                // left out.
                if (de.service != null) {
                    entry = de
                }
            } else {
                // Devices that are not media servers appear only in unfiltered listings. They are
                // selectable only when they contain embedded devices to browse.
                if (!lister.isUnfiltered) return
                entry = object : DlnaServerEntry(fileSystem, upnp, dev) {
                    override fun listFiles(lister: DirListing) {
                        if (device.f != null) this@DlnaMediaServerRoot.addEmbedded(lister, device)
                    }
                }.apply {
                    setSelectable(dev.f != null)
                    setBusy(true)
                }
            }

            if (entry != null) lister.addEntry(entry)
        }

        fun addEmbedded(lister: DirListing, dev: j.c.g.l.c_2) {
            dev.f?.forEach {
                addDevice(lister, it)
            }
        }

        fun scanDevices(lister: DirListing) {
            // Each scan starts from an empty device list. The listener refills it from the control
            // point callbacks.
            synchronized(devices) { devices.clear() }

            // The control point and its listener are created once and reused until stopScan
            // releases them.
            if (upnp == null) {
                val s = object : j.c.c_2(app, "X-plore", app.uuid) {
                    private val type = j.c.g.o.d_2.b_2("MediaServer")
                    override fun e(a: j.c.g.o.d_2.a?): Boolean {
                        return a?.let {
                            it.a(type)
                        } ?: false
                    }
                }

                s.e.a(listener)
                upnp = s
            }

            upnp?.let { upnp ->
                try {
                    upnp.f.h()
                } catch (e: Exception) { e.printStackTrace() }
                val searchThread = upnp.c(1, 4, 400, null)
                try {
                    val lock  = Object()
                    synchronized(lock) {
                        // Gives the search 2 s to collect responses, then waits in 100 ms steps
                        // for up to 10 s more while descriptors are still being fetched.
                        lock.wait(2000)
                        val end = System.currentTimeMillis() + 10000
                        // wait until the router has fetched the device descriptors, at most 10 s
                        while (upnp.f.v() && System.currentTimeMillis() <= end)
                            lock.wait(100)
                        if (upnp.f.v()) Log.w("AppLog", "Still retrieving DLNA descriptors")
                    }
                    searchThread.join(500)
                } catch (e: InterruptedException) { e.printStackTrace() }
                try {
                    upnp.f.g()
                } catch (e: InterruptedException) { e.printStackTrace() }

                synchronized(devices) {
                    devices.forEach {
                        addDevice(lister, it)
                    }
                }
                // When nothing was found, the control point is shut down at once instead of being
                // kept alive.
                if (lister.result.isEmpty())
                    stopScan()
            }
        }

        fun stopScan() {
            // Locks on the entry so that only one caller releases the control point and clears
            // upnp.
            synchronized(this) {
                upnp?.let { s ->
                    s.e.t(listener)
                    s.f()
                    upnp = null
                }
            }
        }

        /**
         * Attaching the root to a pane ends any running discovery.
         */
        override fun onAttach(pane: Pane) {
            super.onAttach(pane)
            stopScan()
        }


        private val listener = object : j.c.h.a.c_2() {
            override fun b(dev: j.c.g.l.c_2) { synchronized(devices) { devices.add(dev) } }

            override fun c(dev: j.c.g.l.c_2) { synchronized(devices) { devices.remove(dev) } }

            // Removing and re-adding replaces the stored device with its updated instance.
            override fun e(dev: j.c.g.l.l) {
                synchronized(devices) {
                    devices.remove(dev)
                    devices.add(dev)
                }
            }
        }
    }

    abstract class DlnaServerEntry(fs: FileSystem, protected val controlPoint: j.c.c_2, protected val device: j.c.g.l.c_2) : ServerEntry(fs) {

        private val bitmap: Bitmap?

        init {
            setIconRes(R.drawable.le_device_saved)
            // The display name prefers a non-empty friendly name, then the other device field, and
            // otherwise stays empty.
            var name = ""
            device.c?.let { info ->
                info.b?.let {
                    if (it.isNotEmpty())
                        name = it
                }

                if (name.isEmpty())
                    name = info.c.a ?: ""
            }

            setName(name)

            var bm: Bitmap? = null
            if (device is j.c.g.l.l) {
                val icons = device.d
                if (icons != null) {
                    // pick the icon closest to 70x70 pixels, preferring PNG
                    var icon: j.c.g.l.f_2? = null
                    var pos = Integer.MAX_VALUE
                    for (ic in icons) {
                        if (icon != null) {
                            val isPng = ic.a?.b("image/png") ?: false
                            val iconIsPng = icon.a?.b("image/png") ?: false
                            if (iconIsPng && !isPng) continue
                            if (isPng && !iconIsPng)
                                pos = Integer.MAX_VALUE

                        }
                        val npos = abs(70 * 70 - ic.b * ic.c)
                        if (npos < pos) {
                            pos = npos
                            icon = ic
                        }
                    }

                    icon?.let { ic ->
                        val url = (device as j.c.g.l.l).t(ic.e)
                        val req = j.c.g.k.b_2(j.c.g.k.g_2.a.GET, url)
                        val rsp = controlPoint.d(req)
                        val body = rsp.c
                        if (body != null)
                            bm = BitmapFactory.decodeByteArray(body, 0, body.size)
                    }
                }
            }
            bitmap = bm

            resetText()
        }

        open fun notSupported(le: ListEntry, name: String?, size: Long, lastModified: Long?): Nothing = throw IOException("Not supported")

        override fun bindViewHolder(vh: PaneItemHolder) {
            super.bindViewHolder(vh)
            bitmap?.let { vh.iconView?.setImageBitmap(it) }
        }

        final override fun resetText() {
            setPlainText(device.c?.d?.b ?: "")
        }

        override fun createInstanceError(entry: ListEntry, name: String?, size: Long, lastModified: Long?): OutputStream = notSupported(entry, name, size, lastModified)
    }

    class DlnaItem(js: JSONObject) : JsonBacked(js) {
        var id by RequiredStringProperty()
        var res by ListProperty(create = ::DlnaResource)

        class DlnaResource(js: JSONObject) : JsonBacked(js) {
            var uri by RequiredStringProperty()
            var attr by StringProperty()
        }

        constructor(id: String) : this(JSONObject()) {
            this.id = id
        }

        constructor(c: j.c.i.d.c_2) : this(JSONObject()) {
            id = c.a
            res = c.g.map { s ->
                DlnaResource(JSONObject()).apply {
                    uri = s.e ?: ""
                    s.a.a(j.c.i.d.v0.a.j_2.DLNA_ORG_PN)?.let { pn ->
                        attr = (pn.a() as j.c.i.d.v0.a.i_2?)?.a
                    }
                }
            }
        }

        override fun toString(): String {
            return js.toString()
        }
    }

    private class DlnaContentDirectory(fs: FileSystem, controlPoint: j.c.c_2, dev: j.c.g.l.c_2) : DlnaServerEntry(fs, controlPoint, dev) {
        companion object {
            fun fromEntry(le: ListEntry): DlnaItem {
                // Only ServerFile entries carry a serialized DlnaItem as their id.
                check(le is ServerEntry.ServerFile)
                return DlnaItem(JSONObject(le.id))
            }
        }

        val service = device.e?.firstOrNull { it?.a?.a(CONTENT_DIRECTORY) == true }

        private fun findRoot(): DlnaMediaServerRoot? =
            if (parentRoot is DlnaMediaServerRoot) parentRoot as DlnaMediaServerRoot
            else (parentRoot as? DlnaContentDirectory)?.findRoot()

        // -1 = not known yet, 1 = server supports byte ranges, 0 = it doesn't
        private var featureFlag = -1

        /**
         * Browses one container of the ContentDirectory. The server returns children in pages, so
         * the browse is repeated from the next offset until everything has been fetched.
         */
        override fun listFiles(lister: DirListing) {
            // "0" is the ObjectID of the ContentDirectory root container. Subcontainers carry
            // their own id inside the entry.
            var startId = "0"

            // Only the server's own root lists embedded devices next to its content; deeper
            // containers do not.
            if (lister.parentDir == this) {
                lister.onRootName(_name)
                if (device.f != null) {
                    findRoot()?.addEmbedded(lister, device)
                }
            } else startId = DlnaContentDirectory.fromEntry(lister.parentDir).id

            // One-element arrays so the anonymous browse callback can update the paging state that
            // the loop condition reads.
            val startFrom = intArrayOf(0)
            val total = intArrayOf(0)
            do {
                object : j.c.i.b.b_2(controlPoint, service, startId, j.c.i.b.b_2.a.DIRECT_CHILDREN, "*", startFrom[0].toLong(), -1) {
                    override fun c(response: j.c.g.k.h_2?, msg: String) {
                        setText2(msg)
                    }

                    override fun w(didl: j.c.i.b.d_2.b_2, start_: String?, count_: j.c.i.b.a) {
                        startFrom[0] += count_.a.toInt()
                        total[0] = count_.b.toInt()

                        for (c in didl.a) {
                            // The item is serialized to JSON and kept as the entry's id. fromEntry
                            // parses it back, which is why that id must stay valid JSON.
                            val item = DlnaItem(c.a).toString()
                            val entry = ServerEntry.DlnaContainerEntry(this@DlnaContentDirectory, item).apply {
                                setSelectable(c.j != 0)
                            }
                            lister.addNamedEntry(entry, c.c)
                        }

                        for (c in didl.b) {
                            if (c.g.isEmpty()) continue
                            val s = c.g[0]

                            // Byte-range support is decided once per server, from the first
                            // resource of the first item seen. Later items never change it, and
                            // supportsLogin reports the result.
                            if (featureFlag == -1) {
                                val dlna_op = s.a.a(j.c.i.d.v0.a.j_2.DLNA_ORG_OP)
                                featureFlag = if (dlna_op != null && (dlna_op.a() as EnumSet<*>).contains(j.c.i.d.v0.a.e_2.RANGE)) 1 else 0
                            }

                            val item = DlnaItem(c).toString()
                            val entry: FileEntry = when {
                                j.c.i.d.b_2.j.a(c.f) -> ServerEntry.ImageItemEntry(this@DlnaContentDirectory, item)
                                j.c.i.d.b_2.l.a(c.f) -> ServerEntry.VideoItemEntry(this@DlnaContentDirectory, item)
                                j.c.i.d.b_2.k.a(c.f) -> {
                                    ServerEntry.AudioItemEntry(this@DlnaContentDirectory, item).apply {
                                        val m = AudioEntry.Metadata().apply {
                                            setAlbum(c.c(j.c.i.d.m::class.java))
                                            c.c(j.c.i.d.o::class.java)?.let { setArtist(it.a) }
                                            setTitle(c.c)
                                            setDuration(s.a())
                                            setBitRate(s.d)
                                            c.c(j.c.i.d.z::class.java)?.let { setTrackIndex(it) }
                                        }
                                        metadata = m
                                    }
                                }
                                else -> ServerEntry.OtherItemEntry(this@DlnaContentDirectory, item)
                            }
                            // A size of -1 means the server gave none, so the entry keeps its
                            // default size.
                            if (s.b != -1L) entry.size = s.b
                            entry.mimeType = s.a.c

                            // Appends the extension derived from the MIME type unless the title
                            // already ends with it. For example, "song" with an audio/mpeg type
                            // becomes "song.mp3", while "song.mp3" stays unchanged.
                            var title = c.c
                            entry.mimeType?.let { mime ->
                                (fileSystem as DlnaFileSystem).decodeCached(mime)?.let { ext ->
                                    val ext_ = ".$ext"
                                    if (!title.endsWith(ext_)) title += ext_
                                }
                            }

                            lister.addNamedEntry(entry, title)
                        }
                    }
                }.run()
            } while (startFrom[0] < total[0])
        }

        /**
         * The mode chooses a JPEG size variant for images: 0 large, 1 thumbnail, 2 medium. Any
         * other mode, or a missing variant, falls back to the first resource. An item with no
         * resources throws FileNotFoundException.
         */
        override fun openInputStream(le: ListEntry, mode: Int, ofs: Long): InputStream {
            val item = DlnaContentDirectory.fromEntry(le)
            var uri: String? = null
            if (le is ImageEntry) {
                val dim = when (mode) {
                    0 -> "_LRG"
                    1 -> "_TN"
                    2 -> "_MED"
                    else -> null
                }

                if (dim != null) {
                    uri = item.res.firstOrNull {
                        val a = it.attr
                        // A resource attribute such as "JPEG_TN" matches mode 1 only when what
                        // remains after removing the suffix is exactly "JPEG".
                        if (a != null && a.endsWith(dim)) {
                            val head = a.take(a.length - dim.length)
                            head == "JPEG"
                        } else
                            false
                    }?.uri
                }
            }

            if (uri == null)
                uri = item.res.getOrNull(0)?.uri ?: throw FileNotFoundException()

            val url = URL(uri)
            val conn = url.openConnection() as HttpURLConnection
            var httpErrorOk = 200
            // A resumed read sends a Range header, so the expected success code becomes 206
            // instead of 200.
            if (ofs > 0) {
                ServerEntry.anHttpRange(conn, ofs)
                httpErrorOk = 206
            }
            return when (val response = conn.responseCode) {
                httpErrorOk -> conn.inputStream
                // A 416 is accepted only when the offset equals the known length. Any other 416 is
                // still an error.
                416 -> { // range starting exactly at the end of the file: nothing left to read
                    if (le !is MimeTyped || ofs != le.length)
                        throw IOException("HTTP error " + readErrorMessage(conn, response))
                    EmptyInputStream()
                }
                else -> throw IOException("HTTP error " + readErrorMessage(conn, response))
            }
        }

        override fun supportsLogin(): Boolean = featureFlag == 1
    }

    companion object {
        private val _name = "DLNA"
        private val _id = "dlna"
        private val MEDIA_SERVER = j.c.g.o.d_2.b_2("schemas-upnp-org", "MediaServer")
        private val CONTENT_DIRECTORY = j.c.g.o.d_2.b_2("schemas-upnp-org", "ContentDirectory")
    }

    /**
     * Maps a MIME type to a file extension, caching each found extension by MIME type. A null type
     * gives null.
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
