/*
 * Shows and edits the ID3 tags of one or more selected files as rows in a context page. onStart
 * reads every selected entry on the IO dispatcher into an MpegFrameReader. It then builds one row
 * per entry in fields, showing a value only when all readable files share it. Editing a row marks
 * it dirty and inserts a save button at selectionIndex. Pressing that button runs saveToFiles,
 * which writes only the dirty values into each file through a temp file and reopens the reader.
 * The saving flag blocks further edits until the write finishes.
 */
package com.elnerel.Xplorf.context

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import com.ralrevel.MimeTypes
import com.selrevan.id3v2.ID3v2Tag
import com.selrevan.id3v2.MpegFrameReader
import com.selrevan.id3v2.TagInfo
import com.selrevan.util.Cancelable
import com.selrevan.util.colorize
import com.selrevan.util.dpToPx
import com.selrevan.util.messageOrClassName
import com.selrevan.util.afterLastSlash
import com.selrevan.util.find
import com.selrevan.util.findView
import com.selrevan.util.queryDisplayName
import com.selrevan.util.querySize
import com.selrevan.util.setGone
import com.selrevan.util.setVisible
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.Music.AlbumArt
import com.elnerel.Xplorf.Music.MusicLibrary
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.utils.LicenseManager
import com.elnerel.Xplorf.utils.MediaUtils
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Id3TagsPage private constructor(cp: PageDescriptor.PageCreateParams) : ContextList(cp) {
    companion object {
        /**
         * Pairs the page layout, icon and "ID3" label with the private constructor, so pages of
         * this type are created only through this descriptor.
         */
        val descriptor = PageDescriptor(R.layout.context_page_recycler_view, R.drawable.ctx_id3, "ID3", ::Id3TagsPage)

        /**
         * The list order sets the row order on the page. The setters cast their argument, so text
         * rows must receive a String or null and the album art row a TagEntry or null.
         */
        private val fields = listOf(
            TagField(R.string.song_title, { title }, { title = it as String? }),
            TagField(R.string.song_artist, { artist }, { artist = it as String? }),
            TagField(R.string.song_album, { album }, { album = it as String? }),
            TagField(R.string.song_year, { year }, { year = it as String? }, R.layout.ask_number),
            TagField(R.string.song_comment, { comment }, { comment = it as String? }, R.layout.ask_multiline_text),
            TagField(R.string.song_genre, { genre }, { genre = it as String? }),
            TagField(R.string.song_track_number, { track }, { track = it as String? }),
            TagField(R.string.song_author, { version }, { version = it as String? }),
            TagField(R.string.song_album_art, { frame }, { frame = it as TagInfo.TagEntry? }, R.layout.ask_album_art)
        )
    }

    // position of the first tag row; the save button and save progress are inserted here
    private var selectionIndex = 0
    /**
     * True while the save button row sits at selectionIndex, so that repeated edits insert it only
     * once.
     */
    private var saveScheduled = false
    /**
     * Set from the start of saveToFiles until its completion step runs on the main thread; both
     * edit click handlers ignore clicks while it is true.
     */
    private var saving = false
    /**
     * Holds one reader per selection entry at the same index. An entry is null if it is not a
     * FileEntry, if it could not be read, or if loading was cancelled; saving skips those entries.
     */
    private lateinit var id3Files: MutableList<MpegFrameReader?>
    private lateinit var tags: List<TagItem>
    /**
     * Without a passed selection the page works on a one-entry list holding its own file.
     */
    private val selection: EntryList = cp.selection ?: EntryList(file)

    private class TagField(val titleRes: Int, val get: TagInfo.() -> Any?,
                           val set: TagInfo.(Any?) -> Unit, val layoutRes: Int = R.layout.ask_text)

    init {
        // The header row shows the selection count for multi-selection and the file name
        // otherwise.
        if (cp.selection != null)
            addNameValue(R.string.selected, selection.size.toString())
        else
            addNameValue(R.string.TXT_FILE, file.name)
    }

    /**
     * Also called after a failed save, so the user can retry with the same dirty values.
     */
    private fun saveItems() {
        if (!saveScheduled) {
            saveScheduled = true
            addItem(IconLabelStatusItem(getString(R.string.TXT_SAVE), iconRes = R.drawable.ctx_save) { _, _ ->
                saveScheduled = false
                removeAt(selectionIndex)
                saveToFiles()
            }, selectionIndex)
            recyclerView.scrollToPosition(selectionIndex)
        }
    }

    private fun saveToFiles() {
        // With more than one file the progress row is flagged indeterminate and advanced after
        // each file. For example, with 3 files max is 3 and progress moves through 1, 2 and 3.
        val progress = ProgressItem(getString(R.string.TXT_SAVE)).apply {
            max = selection.size
            indeterminate = max > 1
        }

        addItem(progress, selectionIndex)
        saving = true

        // Posted to root from the worker coroutine, since the adapter must be updated on the UI
        // thread; the completion step removes pending posts before deleting the row.
        val updateProgress = Runnable {
            adapter.notifyItemChanged(selectionIndex, 1)
        }

        launch {
            var err: IOException? = null
            // The 128 KiB buffer is shared between writing the tagged stream and copying the temp
            // file back.
            val buf = ByteArray(128 * 1024)
            loop@for (i in selection.indices) {
                // Cancellation is checked once per file; returning here skips the completion step
                // below.
                if (!isActive) return@launch
                val mpeg = id3Files[i] ?: continue
                val e = selection[i]

                // Files without an ID3v2 tag get a new empty one. Only dirty rows are applied, so
                // a field whose values differ across files keeps each file's own value unless it
                // was edited.
                val tag = mpeg.tag as? ID3v2Tag ?: ID3v2Tag()
                for (t in tags) {
                    if (t.dirty)
                        t.def.set(tag, t.value)
                }

                try {
                    // The tagged copy goes to a temp file first, and the entry's file system then
                    // writes it over the entry.
                    val tmpFile = app.getTempFile(e.name)
                    FileOutputStream(tmpFile).use {
                        mpeg.writeWithTag(it, tag, buf)
                    }
                    e.resolveFileSystem().writeTempFile(e, tmpFile, buf)

                    // The file is reopened so that later saves read the content just written.
                    id3Files[i] = MpegFrameReader(mpeg.source, true)
                    if (progress.indeterminate) {
                        progress.progress = i + 1
                        root.post(updateProgress)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    err = e
                    break@loop
                }
            }

            // Runs on the main thread to update the list. On error the dirty flags stay set and
            // the save button returns. On success the flags are cleared, the highlighted rows are
            // redrawn plain, and the pane's directory is refreshed if it has one.
            launch(coroutineContext + Dispatchers.Main) {
                root.removeCallbacks(updateProgress)
                saving = false
                if (isActive) {
                    removeAt(selectionIndex)
                    val error = err
                    if (error != null) {
                        app.showError(getString(R.string.TXT_ERR_WRITE) + '\n' + error.messageOrClassName)
                        saveItems()
                    } else {
                        app.showToast(R.string.saved)
                        for (t in tags) {
                            if (t.dirty) {
                                t.dirty = false
                                t.updateItem()
                            }
                        }
                        pane.currentDir?.let { pane.refreshDir() }
                    }
                }
            }
        }
    }

    override fun onStart() {
        launchOnceMain {
            // The progress row is appended last, so its index equals the item count taken before
            // adding it.
            val progressIdx = items.size
            val progress = ProgressItem(getString(R.string.loading)).apply {
                max = selection.size
                indeterminate = max > 1
            }

            addItem(progress)

            val updateProgress = Runnable {
                adapter.notifyItemChanged(progressIdx, 1)
            }

            // mapIndexed keeps readers aligned with selection indices. Non-file entries,
            // cancellation and IOException all yield null.
            id3Files = withContext(coroutineContext + Dispatchers.IO) {
                selection.mapIndexed { i, e ->
                    e as? FileEntry ?: return@mapIndexed null

                    if (!isActive) return@mapIndexed null

                    e.FileStreamSource().let { ins ->
                        try {
                            return@mapIndexed MpegFrameReader(ins, true).also {
                                if (progress.indeterminate) {
                                    progress.progress = i + 1
                                    root.post(updateProgress)
                                }
                            }
                        } catch (e: IOException) {
                        }
                    }
                    null
                }.toMutableList()
            }

            root.removeCallbacks(updateProgress)
            removeAt(progressIdx)
            // Taken after the progress row is removed, so this is the position just past the
            // header rows. The save button and save progress are inserted here, above the first
            // divider.
            selectionIndex = items.size

            val first = id3Files.first()
            // Each other file's value is compared with the first file's, and a null reader or a
            // missing tag counts as null. For example, titles "A" and "A" show "A", while "A" and
            // "B" give hasValue false and the row shows "..." with a different-values note.
            tags = fields.map { def ->
                val v = first?.tag?.let { def.get(it) }
                // value is shown only when all files have the same one
                val same = id3Files.subList(1, id3Files.size).all { f ->
                    f?.tag?.let { def.get(it) } == v
                }
                // The album art row is chosen by its title resource, because it needs a thumbnail
                // and a picture dialog.
                val t = if (def.titleRes == R.string.song_album_art) AlbumArtItem(def, v, same) else TagItem(def, v, same)
                t.item = t.createItem()
                // A divider goes before each row.
                addDivider()
                addItem(t.item)
                t
            }
        }
    }

    /**
     * Only changeValue writes value and hasValue. For a mixed row, value still holds the first
     * file's value.
     */
    private open inner class TagItem(val def: TagField, value: Any?, hasValue: Boolean) {
        var dirty = false
        lateinit var item: ContextItem
        var value: Any? = value
            private set
        var hasValue: Boolean = hasValue
            private set

        open fun createItem(): ContextItem {
            // Dirty values are colored, so unsaved edits stand out until a save succeeds.
            var v: CharSequence? = if (hasValue) value?.toString() else "..."
            if (dirty)
                v = (v ?: "").colorize(app, R.color.dirty_id3_item)
            return IconButtonItem(getString(def.titleRes), v, if (hasValue) null else getString(R.string.different_values),
                    buttonIconRes = R.drawable.ctx_edit, buttonDescRes = R.string.edit) {
                editValue()
            }
        }

        /**
         * Nothing happens when the value is unchanged and already shared. Picking any value on a
         * mixed row counts as a change, even one equal to the first file's value.
         */
        protected fun changeValue(what: Any?) {
            if (what != value || !hasValue) {
                value = what
                hasValue = true
                dirty = true
                updateItem()
                saveItems()
            }
        }

        /**
         * The row's position is looked up from its current item each time, so this still works
         * after rows above it have been inserted or removed.
         */
        fun updateItem() {
            val newItem = createItem()
            replaceItem(items.indexOf(item), newItem)
            item = newItem
        }

        fun editValue() {
            if (!saving) {
                // When the feature is locked, a donation prompt opens instead of the edit dialog.
                if (LicenseManager.isLocked(3)) {
                    Browser.showDonation(pane.browser, 3, R.drawable.ctx_id3, "ID3")
                    return
                }
                askValue()
            }
        }

        /**
         * init runs after the standard buttons are set, so a caller can replace them; AlbumArtItem
         * uses it to set its own neutral and positive buttons.
         */
        protected fun askValue(init: (BaseDialog.(root: View) -> Unit)? = null): BaseDialog {
            // Mixed rows open empty rather than showing the first file's value.
            val v = if (hasValue) value else null
            val d = BaseDialog(pane.browser, 0, def.titleRes)
            val root = d.layoutInflater.inflate(def.layoutRes, null)
            val tx = root.findViewById<EditText>(R.id.edit)
            tx?.let {
                tx.setText(v as String?)
                tx.setHint(def.titleRes)
            }
            // The number picker is used only when the layout has no edit field.
            val picker = if (tx == null) root.findViewById<NumberPicker>(R.id.picker)?.also {
                it.minValue = 1900
                it.maxValue = 2100
                it.wrapSelectorWheel = false
                // year text may be surrounded by non-alphanumeric characters
                val year = try {
                    (v as String?)?.trim { c -> !c.isLetterOrDigit() }?.toInt()
                } catch (e: NumberFormatException) {
                    null
                }
                it.value = year ?: GregorianCalendar.getInstance().get(Calendar.YEAR)
                d.setNeutralButton(R.string.remove) {
                    changeValue(null)
                }
            } else null
            d.setView(root)
            d.setPositiveButton(R.string.update) {
                // The text field takes precedence. Otherwise the picker value is stored as text,
                // so 2004 becomes "2004".
                val what = tx?.text?.toString() ?: picker?.value?.toString()
                changeValue(what)
            }
            d.setNegativeButton(R.string.cancel, null)
            init?.invoke(d, root)
            d.show()
            tx?.run {
                selectAll()
                // Called after show so the dialog can adjust to the soft keyboard opened for the
                // selected text.
                d.adjustForKeyboard()
            }
            return d
        }
    }

    private inner class AlbumArtItem(def: TagField, value: Any?, hasValue: Boolean) : TagItem(def, value, hasValue) {
        /**
         * The thumbnail is a 32 dp square, converted to pixels once per row object.
         */
        private val size = app.dpToPx(32)
        override fun createItem(): ContextItem {
            val apic = value as TagInfo.TagEntry?
            val data = apic?.data
            // RGB_565 uses two bytes per pixel, half of ARGB_8888. If decoding runs out of memory,
            // the error is shown and the row has no thumbnail.
            val bvr = if (hasValue && data != null) try {
                BitmapFactory.Options().run {
                    inPreferredConfig = Bitmap.Config.RGB_565
                    BitmapFactory.decodeByteArray(data, 0, data.size, this)
                }
            } catch (e: OutOfMemoryError) {
                app.showError(e.messageOrClassName)
                null
            } else null
            val bd = bvr?.let {
                BitmapDrawable(app.resources, MediaUtils.scaleBitmap(it, size, size, false))
            }
            return IconButtonItem(getString(def.titleRes), null, if (hasValue) null else getString(R.string.different_values), bd, R.drawable.ctx_edit) {
                if (!saving) {
                    // Holds the pending online search, so that dismissing the dialog can cancel
                    // it.
                    var finder: Cancelable? = null
                    askValue { root ->
                        val iv = root.findViewById<ImageView>(R.id.image)
                        iv.setImageBitmap(bvr)
                        val progress = root.findView(R.id.progress)
                        progress.setGone()
                        val find = root.find<Button>(R.id.find)
                        find.setOnClickListener {
                            find.setGone()
                            progress.setVisible()
                            val query = MusicLibrary.AlbumInfo()
                            // The query uses the album and artist rows' current values, including
                            // unsaved edits.
                            query.album = tags.first { it.def.titleRes == R.string.song_album }.value?.toString()
                            query.artist = tags.first { it.def.titleRes == R.string.song_artist }.value?.toString()
                            finder = AlbumArt.find(app, query, false, false) { bm ->
                                finder = null
                                progress.setGone()
                                if (bm != null) {
                                    iv.setImageBitmap(bm)
                                    find.setVisible()
                                    find.setText(R.string.use)
                                    find.setOnClickListener {
                                        // The found bitmap is stored as a JPEG at quality 80, with
                                        // its MIME type kept in the entry name.
                                        dismiss()
                                        val pic = TagInfo.TagEntry()
                                        pic.name = "image/jpeg"
                                        pic.data = ByteArrayOutputStream().use {
                                            bm.compress(Bitmap.CompressFormat.JPEG, 80, it)
                                            it.toByteArray()
                                        }
                                        changeValue(pic)
                                    }
                                } else
                                    app.showToast(R.string.TXT_NOT_FOUND)
                            }
                        }
                        // Remove is offered when there is a decoded picture or when the files'
                        // pictures differ.
                        if (bvr != null || !hasValue) {
                            setNeutralButton(R.string.remove) {
                                changeValue(null)
                            }
                        }
                        setPositiveButton(R.string.select_file) {
                            pane.browser.pickImage { data ->
                                val uri = data.data
                                if (uri != null) {
                                    try {
                                        val cr = app.contentResolver
                                        // The MIME type comes from the result intent, then from
                                        // the content resolver, then from the display name.
                                        // Anything outside the image family is rejected.
                                        var type = data.type
                                        if (type == null)
                                            type = cr.getType(uri)
                                        if (type == null)
                                            type = MimeTypes.INSTANCE.mimeForFileName(queryDisplayName(cr, uri))
                                        if (MimeTypes.INSTANCE.beforeLastSlash(type) != "image")
                                            throw IOException("Invalid file type: $type")
                                        val pic = TagInfo.TagEntry()
                                        pic.name = type ?: "image/*"
                                        // The known size only sets the initial buffer capacity,
                                        // with 4096 bytes when the size is unknown.
                                        val len = querySize(cr, uri)?.toInt()
                                        pic.value = uri.path?.let { afterLastSlash(it) } ?: ""
                                        pic.data = cr.openInputStream(uri)!!.use { s ->
                                            val bout = ByteArrayOutputStream(len ?: 4096)
                                            s.copyTo(bout, 128 * 1024)
                                            bout.toByteArray()
                                        }
                                        changeValue(pic)
                                    } catch (e: Throwable) {
                                        app.showError(e.messageOrClassName)
                                    }
                                }
                            }
                        }
                    }.setOnDismissListener {
                        // Dismissing the dialog by any route stops a running album art search.
                        finder?.cancel()
                    }
                }
            }
        }
    }
}
