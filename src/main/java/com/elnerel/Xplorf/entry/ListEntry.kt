/*
 * Abstract base for every row a pane lists. It keeps the entry's location as a directory prefix
 * plus a name, caches their join, and links to a parent DirEntry that sets the nesting depth. File
 * work (streams, deletes, URIs, reloads) goes through the file system resolved from the parent.
 * The class also builds ACTION_VIEW intents and chooses context pages from the MIME type. It owns
 * at most one background FileAction, which can be cancelled, cleared or handed to a replacing
 * entry.
 */
package com.elnerel.Xplorf.entry

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import com.ralrevel.ImageFormats
import com.ralrevel.MimeUtils
import com.ralrevel.TextContent
import com.selrevan.exoplayer.DataSource
import com.selrevan.exoplayer.DataSpec
import com.ralrevel.MimeTypes
import com.selrevan.util.beforeLastDot
import com.selrevan.util.afterLastSlash
import com.selrevan.util.fileExtension
import com.selrevan.util.setVisibleNotGone
import com.selrevan.util.skipFully
import com.selrevan.util.toLowerCaseRoot
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.ViewerFeatures
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.LocalFileSystem
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem
import com.elnerel.Xplorf.context.ApkPage
import com.elnerel.Xplorf.context.ContextPageAudio
import com.elnerel.Xplorf.context.ContextPageChecksum
import com.elnerel.Xplorf.context.ContextPageExif
import com.elnerel.Xplorf.context.ContextPageTmdb
import com.elnerel.Xplorf.context.FilePropertiesPage
import com.elnerel.Xplorf.context.ContextPageFont
import com.elnerel.Xplorf.context.Id3TagsPage
import com.elnerel.Xplorf.context.PageDescriptor
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemFactory
import com.elnerel.Xplorf.pane.PaneItemHolder
import com.elnerel.Xplorf.pane.RecycleAdapter
import com.elnerel.Xplorf.utils.MediaUtils
import jcifs.smb.SmbFileInputStream
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets

@Suppress("LeakingThis")
abstract class ListEntry : Cloneable {
    /**
     * Copies the path through setPath, then the other fields. Assigning parent last runs its
     * setter, so the final depth comes from le.parent (its depth plus 1, or 0) rather than from
     * le.depth. The task reference is shared with le, not moved.
     */
    constructor(le: ListEntry) {
        copyPathFrom(le)
        this.busy = le.busy
        this.depth = le.depth
        this.fileSystem = le.fileSystem
        this.parent = le.parent
        this.task = le.task
    }

    constructor(fs: BaseFileSystem) {
        fileSystem = fs
    }

    /**
     * The name is the suffix returned by afterLastSlash, and the prefix is the text before it. The
     * pathPrefix setter then adds a trailing '/' to a non-empty prefix. Both setters already clear
     * cachedPath, so the later path getter rebuilds it from the new parts.
     */
    open fun setPath(fullPath: String) {
        val n = afterLastSlash(fullPath)
        name = n
        val p = fullPath.substring(0, fullPath.length - n.length)
        pathPrefix = p
        cachedPath = null
    }

    /**
     * A negative value means the size is unknown. canPreview and readContent both require size >=
     * 0.
     */
    open val size: Long get() = -1

    /** Modification time in milliseconds, 0 when unknown. */
    open val lastModified: Long get() = time

    /**
     * Fallback chain: lastModified reads time, which reads length, which is 0 unless a subclass
     * overrides one of them.
     */
    open val time: Long get() = length

    /** Modification time as kept by folders; 0 when unknown. */
    open val length: Long get() = 0

    open val isNested: Boolean get() = depth > 0

    /**
     * Cached join of pathPrefix and name. Every setter that changes either part sets it back to
     * null.
     */
    private var cachedPath: String? = null

    val fileSystem: BaseFileSystem

    val app: App get() = fileSystem.app

    /**
     * All I/O, URI and reload calls in this class go through this resolved file system, not
     * through the fileSystem field.
     */
    open val bindings: BaseFileSystem get() = getResolvedFileSystem()

    /** File system that serves this entry: the one its folder gives its children. */
    open fun getResolvedFileSystem(): BaseFileSystem = parent?.getFileSystemOf(this) ?: fileSystem

    fun resolveFileSystem(): BaseFileSystem = bindings

    fun onBind(): BaseFileSystem = bindings

    val parentDir: DirEntry? get() = parent

    /**
     * Depth is recomputed only on assignment. A child of a top-level folder (depth 0) gets 1, and
     * an entry with no parent gets 0. Descendants already attached are not updated if this value
     * changes later.
     */
    var parent: DirEntry? = null
        set(p) {
            field = p
            depth = if (p != null) p.depth + 1 else 0
        }

    /**
     * Follows parent links up to the top DirEntry. Returns null for an entry without a parent,
     * because the entry itself is never returned.
     */
    val root: DirEntry? get() = parent?.let {dir ->
        var e = dir
        while (true) {
            e = e.parent ?: break
        }
        e
    }

    /**
     * Inserts a '/' only when the path is non-empty and lacks one. For example, "/a" with "b"
     * gives "/a/b", "/a/" gives "/a/b", and "" gives "b".
     */
    fun childPath(subName: String): String {
        val p = path
        return (if (p.isNotEmpty() && !p.endsWith('/')) "$p/" else p) + subName
    }

    /**
     * Normalizes the prefix so it always ends in '/' unless it is empty, which lets path be a
     * plain concatenation.
     */
    var pathPrefix: String = ""
        set(p) {
            field = if (p.isNotEmpty() && !p.endsWith('/')) p + '/' else p
            cachedPath = null
        }

    val path2: String get() = path

    val fullPath: String get() = path

    /**
     * Built on first read and reused until name or pathPrefix changes.
     */
    open val path: String
        get() {
            var r = cachedPath
            if (r == null) {
                r = pathPrefix + name
                cachedPath = r
            }
            return r
        }

    /**
     * Built recursively from the parents' values, with the topmost ancestor using its own path.
     * For a top entry with path "/x" and a child named "y", this gives "/x/y".
     */
    open val minHeight: String get() = parent?.let {p ->
        val parentPath = p.minHeight
        if (parentPath.endsWith('/')) parentPath + name else "$parentPath/$name"
    } ?: path

    open var depth: Int = 0
        set(x) {
            field = x
        }

    val level: Int get() = depth

    /**
     * Text previews need the viewer and a known size. Image, video and audio are always
     * previewable. Otherwise only "application/pdf" qualifies, and that check uses the raw
     * mimeType.
     */
    val canPreview: Boolean get () = when (normalizedMimeType?.let { MimeUtils.getMajorType(it) }) {
        "text" -> ViewerFeatures.isAvailable() && size >= 0
        "image", "video", "audio" -> true
        else -> mimeType == "application/pdf" && ViewerFeatures.isAvailable() && size >= 0
    }

    val isVideoForStreaming: Boolean get() =
        normalizedMimeType?.let { MimeUtils.getMajorType(it) } == "video" && !ViewerFeatures.isAvailable() &&
                bindings !is MediaStoreFileSystem

    open val isSelectable: Boolean get() = false

    /** Rows with a higher index sort first, before any other rule. */
    open val sortIndex: Int get() = 0

    /** True for entries that hold other entries, such as folders. */
    open val isEnabled2: Boolean get() = false

    /**
     * Holds the parsed leading digits of name, or Integer.MIN_VALUE when there are none or too
     * many.
     */
    var numericPrefix = Integer.MIN_VALUE
        private set

    /**
     * Example traces: "12abc" gives digits=2 and prefix 12. "42" has no non-digit, so digits
     * becomes the length, 2, giving 42. "abc" gives digits=0, and "" keeps -1; both yield
     * MIN_VALUE. A 10-digit name is outside 1..9 and also yields MIN_VALUE.
     */
    open var name = ""
        set(v) {
            field = v
            cachedPath = null
            // leading digits (at most 9) are kept as a number, e.g. for sorting
            var digits = v.indexOfFirst { !Character.isDigit(it) }
            if (digits == -1 && v.isNotEmpty())
                digits = v.length
            var prefix: Int? = null
            if (digits in 1..9) {
                try {
                    prefix = Integer.parseInt(v.substring(0, digits))
                } catch (e: NumberFormatException) {
                }
            }
            numericPrefix = prefix ?: Integer.MIN_VALUE
        }

    val name2: String get() = name

    /**
     * Typed entries drop the part from the last dot on, using beforeLastDot. Other entries keep
     * the full name.
     */
    val escapedName: String get() = if (this is MimeTyped) beforeLastDot(name) else name

    var busy = false

    open val isHidden: Boolean = false

    open val children: Collection<EntryMenu>? = null

    open val contextPages: List<PageDescriptor> = emptyList()

    /**
     * Casts to MimeTyped, so calling this on an entry that does not implement it throws
     * ClassCastException. Properties always comes first and the checksum page always comes last.
     * On MediaStore, a video gets the Tmdb page only when neither its parent nor its grandparent
     * is named DCIM.
     */
    protected val contextActions: List<PageDescriptor> get() {
        this as MimeTyped
        val list = mutableListOf<PageDescriptor>(FilePropertiesPage.descriptor)
        when (mimeType) {
            "application/vnd.android.package-archive" -> {
                if (fileSystem is LocalFileSystem)
                    list.add(ApkPage.descriptor)
            }
            "application/x-font-truetype" -> {
                if (fileSystem is LocalFileSystem)
                    list.add(ContextPageFont.descriptor)
            }
        }

        when (MimeTypes.INSTANCE.beforeLastSlash(mimeType)) {
            "audio" -> {
                list.add(ContextPageAudio.descriptor)
                if (mimeType == "audio/mpeg")
                    list.add(Id3TagsPage.descriptor)
            }
            "image" -> normalizedMimeType?.let { MimeTypes.INSTANCE.extensionForMime(it) }?.let {
                if (ImageFormats.isSupported(it))
                    list.add(ContextPageExif.descriptor)
            }
            "video" -> {
                if (fileSystem !is MediaStoreFileSystem)
                    list.add(ContextPageTmdb.descriptor)
                else {
                    val fileName = parent?.name
                    if (fileName != Environment.DIRECTORY_DCIM && parent?.parent?.name != Environment.DIRECTORY_DCIM)
                        list.add(ContextPageTmdb.descriptor)
                }
            }
        }
        list.add(ContextPageChecksum.descriptor)
        return list
    }

    open val operations: Array<Operation>? = null

    /** Entries with details read from their content in the background (dimensions, tags, counts). */
    open val supportsMetadata: Boolean get() = false

    /** Reads the details from the content; runs off the main thread. */
    open fun loadMetadata(): Unit = Unit

    /** Takes the details already read by an entry this one replaces. */
    open fun copyFrom(leOld: ListEntry): Unit = Unit

    /** Recomputes details kept in the entry's JSON properties (child counts of a folder). */
    open fun updateProperties(): Unit = Unit

    /**
     * Only MimeTyped entries report an extension. For others it is null, which in turn leaves
     * mimeTypeOrDefault to resolve a null extension.
     */
    val extension: String? get() = if (this is MimeTyped) fileExtension(name) else null

    val extensionLowerCase: String? get() = extension?.toLowerCaseRoot()

    val mimeTypeOrDefault: String? get() = mimeType ?: MimeTypes.INSTANCE.mimeForExtension(extension)

    open val mimeType: String? get() = null

    val uid: Uri get() = bindings.getUid(this)

    val uidString: String get() = uid.toString()

    val contentUri: Uri get() = bindings.getContentUri(this)

    abstract val viewType: Int

    /**
     * The creator list is shared, so the lookup by viewType is made while holding its lock.
     */
    fun obtainViewHolder(): PaneItemFactory =
        RecycleAdapter.getViewTypeCreators().let { l ->
            synchronized(l) {
                l[viewType]
            }
        }

    /**
     * Object.clone copies fields one by one, so the copy shares parent, task and fileSystem with
     * the original. If cloning throws, the same instance is returned.
     */
    fun copy(): ListEntry = try {
        super.clone() as ListEntry
    } catch (e: CloneNotSupportedException) {
        e.printStackTrace()
        this
    }

    public override fun clone(): Any = super.clone()

    /**
     * Entries compare by identity only, even with equal paths. Use isSamePath to compare
     * locations. hashCode stays identity-based to match.
     */
    override fun equals(other: Any?): Boolean =
        if (other is ListEntry) this === other else super.equals(other)

    override fun hashCode(): Int = super.hashCode()

    open fun onViewAttached(vh: PaneItemHolder): Unit = Unit

    open fun onViewDetached(vh: PaneItemHolder): Unit = Unit

    /** Called when a pane starts showing this entry (Pane.registerEntry). */
    open fun onPaneAdded(pane: Pane): Unit = Unit

    /** Called when a pane stops showing this entry (Pane.removeAndDestroy). */
    open fun onPaneRemoved(pane: Pane): Unit = Unit

    open val entryIcon: Int = 0

    open val isReadOnly: Boolean = false

    /**
     * Visibility of the status view follows whether the subtitle has text. Holders without a
     * status view are left untouched.
     */
    open fun setSubtitle(vh: PaneItemHolder, subtitle: CharSequence?) {
            val v = vh.statusView
            if (v != null) {
                v.text = subtitle
                v.setVisibleNotGone(!subtitle.isNullOrEmpty())
            }
    }
    abstract fun bindViewHolder(vh: PaneItemHolder)

    /** Binds without animations, after the entry's listing changed. */
    open fun bindViewSync(vh: PaneItemHolder): Unit = bindViewHolder(vh)
    open fun clearSubtitle(vh: PaneItemHolder): Unit = setSubtitle(vh, null)

    open fun isSamePath(anotherEntry: ListEntry): Boolean = path == anotherEntry.path

    private fun copyPathFrom(le: ListEntry) {
        setPath(le.path)
    }

    @Throws(IOException::class)
    open fun delete(recursive: Boolean): Boolean = bindings.delete(this, recursive)

    @Throws(IOException::class)
    fun reloadInfo() {
        bindings.reloadEntry(this)
    }

    /**
     * Returns null when lastModified is 0 or negative. Otherwise the config chooses between the
     * full date format and MediaUtils' shorter form.
     */
    protected fun getFileTimeText(): String? =
            if (lastModified > 0)
                if (app.config.showFullDate)
                    FilePropertiesPage.dateFormat.format(lastModified)
                else
                    MediaUtils.formatDateTime(app, lastModified)
            else null

    /**
     * Lists the activities that can handle this entry's view intent, skipping any result that has
     * no activityInfo.
     */
    fun queryActivities(resolve: Boolean): List<ActivityInfo> =
        createIntent(resolve).let { p ->
            app.packageManager.queryIntentActivities(p, PackageManager.MATCH_DEFAULT_ONLY).mapNotNull { i -> i.activityInfo }
        }

    override fun toString(): String = path

    /**
     * The base class has no JSON form. Subclasses that are saved or restored must override this
     * and toJson.
     */
    open fun fromJson(json: JSONObject?) {
        throw IllegalStateException()
    }

    open fun toJson(): JSONObject? {
        throw IllegalStateException()
    }

    /**
     * The base class has no default action, so calling this without an override throws.
     */
    open fun performAction() {
        throw IllegalStateException()
    }

    /**
     * The default match is kept only if an activity with the same class name also appears in the
     * full query. A failed query counts as no match and gives null.
     */
    fun getDefaultActivity(canSetClass: Boolean = true): ActivityInfo? =
            createIntent(canSetClass).let {
                val pm = app.packageManager
                val r: ActivityInfo? = pm.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
                if (r != null) {
                    // the resolved activity must also be among all activities handling the intent
                    val found = try {
                        pm.queryIntentActivities(it, 0)
                    } catch (_: Exception) {
                        emptyList()
                    }.any { act -> act.activityInfo.name == r.name }
                    if (found) r else null
                } else null
            }

    val normalizedMimeType: String? get() {
        val mt = mimeType
        if (mt != null)
            MimeUtils.normalize(mt)
        return mt
    }

    val displayNameHolder: Unit get() = Unit

    /**
     * Unknown (-1) and oversized lengths are rejected before any stream is opened. use closes the
     * stream even when TextContent throws.
     */
    @Throws(IOException::class)
    fun readContent(): TextContent {
        val size = size
        if (size !in 0..Int.MAX_VALUE) throw IOException("Invalid size: $size")
        val input = openStream()
        return input.use { i -> TextContent(i, size.toInt(), StandardCharsets.UTF_8) }
    }

    @Throws(IOException::class)
    fun openStream(): InputStream = bindings.openInputStream(this)

    @Throws(IOException::class)
    fun openStreamAt(pos: Long): InputStream = bindings.openStreamFromPosition(this, pos)

    /**
     * Gives media playback a DataSource that reads this entry's bytes.
     */
    fun createDataSource(): DataSource = EntryDataSource(this)

    /**
     * Wraps entry streams for playback. Each open replaces the previous stream, and read requires
     * open to have been called first.
     */
    private class EntryDataSource(private val entry: ListEntry) : DataSource {
        private var stream: InputStream? = null
        override fun getUri(): String = entry.name

        @Throws(IOException::class)
        override fun open(dataSpec: DataSpec): Long {
            stream?.close()
            val fs = entry.fileSystem
            val s: InputStream? = if (fs.supportsRandomAccess(entry))
                fs.openStreamFromPosition(entry, dataSpec.position)
            else {
                val t = fs.openInputStream(entry, 4)
                t.skipFully(dataSpec.position)
                t
            }
            stream = s

            // Streams without mark support are wrapped in a buffer. For SMB streams the size comes
            // from the jcifs receive-buffer setting, with 60416 as the default; other streams use
            // 65536.
            if (!s!!.markSupported()) {
                val current = stream!!
                val bufferSize = (stream as? SmbFileInputStream)?.let { jcifs.Config.getInt("jcifs.smb.client.rcv_buf_size", 60416) } ?: 65536
                stream = BufferedInputStream(current, bufferSize)
            }

            // Returns the remaining byte count for typed entries, for example size 1000 at
            // position 200 gives 800. Otherwise it returns -1, meaning the length is unknown.
            return if (entry is MimeTyped) entry.size - dataSpec.position else -1
        }

        @Throws(IOException::class)
        override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
            stream!!.read(buffer, offset, readLength)

        // Closes the current stream. The field keeps its reference until the next open replaces
        // it.
        override fun close() {
                stream?.close()
        }

    }

    /**
     * When mimeType is missing, the default from the extension is used unless noDefaultType is
     * set. In that case setDataAndType gets null. The text extras (charset, title, optional
     * content URI) are added only when a MIME type was given or the entry has one.
     */
    fun createIntent(canSetClass: Boolean = true, noDefaultType: Boolean = false, mimeType: String? = null): Intent {
        var mimeType = mimeType ?: this.mimeType
        val intent = Intent(Intent.ACTION_VIEW)
        if (canSetClass && intent.getPackage() == null) {
            val cls = app.findViewerActivity(mimeType)
            if (cls != null) intent.setClass(app, cls)
        }
        val uri = bindings.getUriForEntry(this)
        if (mimeType == null) {
            if (!noDefaultType)
                mimeType = mimeTypeOrDefault
        } else {
            val type = MimeTypes.INSTANCE.beforeLastSlash(mimeType)
            if (type == "text") {
                intent.putExtra("com.elnerel.Xplorf.encoding", app.config.defaultCharset)
                intent.putExtra("title", this.name)
                val dir = parent
                if (dir != null && dir.fileSystem.isContentUriSupported(dir))
                    intent.putExtra("com.elnerel.Xplorf.contentUri", contentUri)
            }
        }
        intent.setDataAndType(uri, mimeType)

        return intent
    }

    /**
     * Collects matches through mapNotNull into a new list first, so pane.removeEntry does not
     * change the collection being iterated. Only LevelItems anchored on the same file system
     * instance are considered.
     */
    fun removeExistingUtilityEntries(pane: Pane) {
        pane.entries.mapNotNull { e -> e as? LevelItem }.forEach { e ->
            val anchor = e.anchor
            if (anchor != null && anchor.fileSystem === fileSystem && MediaUtils.isSubPath(path, anchor.path)) {
                App.log("Removing existing utility entry ${e.name} under $name")
                pane.removeEntry(e)
            }
        }
    }

    /**
     * Identity walk up the parent chain, starting with this entry itself.
     */
    fun hasAncestorOrSelf(what: ListEntry): Boolean {
        var e: ListEntry? = this
        while (e != null) {
            if (e === what) return true
            e = e.parent
        }
        return false
    }

    /**
     * Same walk but starting at the parent, so an entry is never its own ancestor. It is false
     * when there is no parent.
     */
    fun hasAncestor(what: ListEntry): Boolean =
        parent?.hasAncestorOrSelf(what) ?: false

    open fun refreshViewHolder(vh: PaneItemHolder): Unit = bindViewHolder(vh)

    open fun compareWith(e: ListEntry): Int = 0

    /**
     * Any current task is cancelled before the new one takes its place. The pane is told so the
     * row can show the task.
     */
    fun assignBackgroundTask(h: BaseFileSystem.FileAction, pane: Pane, attachToBrowser: Boolean = true) {
        cancelTask()
        task = h
        if (attachToBrowser)
            h.onBrowserAttached(pane.browser)

        if (task != null)
            pane.notifyEntry(this, Pane.UpdateReason.BgndTask)
    }

    /**
     * An entry owns at most one running FileAction. cancelTask stops it, clearBackgroundTask drops
     * it without cancelling, and transferTask moves it.
     */
    var task: BaseFileSystem.FileAction? = null

    val bgndTask: BaseFileSystem.FileAction? get() = task

    fun cancelTask() {
        val t = task ?: return
        App.log("Work in progress, cancel: $displayName, task ${t.friendlyName}")
        t.cancel()
        task = null
    }

    /**
     * Clearing leOld.task means a later cancelTask on the old entry cannot stop the moved task.
     * The task is then told its new entry.
     */
    open fun transferTask(leOld: ListEntry) {
        task = leOld.task
        leOld.task = null
        task?.onEntryReplaced(this)
    }

    /**
     * Drops the reference without cancelling. The pane is notified only when a task was actually
     * present.
     */
    fun clearBackgroundTask(pane: Pane) {
        if (task != null) {
            task = null
            pane.notifyEntry(this, Pane.UpdateReason.BgndTask)
        }
    }

    open fun onOpened(): Unit = Unit

    open val displayName: String get() = name
}
