package com.elnerel.Xplorf.context

import android.content.ContentValues
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ArrayAdapter
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView
import androidx.core.widget.doAfterTextChanged
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.ContextPageMultiRename.RenameHistory
import com.elnerel.Xplorf.context.ContextPageMultiRename.TemplatePart
import com.elnerel.Xplorf.context.PageDescriptor.PageCreateParams
import com.elnerel.Xplorf.entry.AudioEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.MimeTyped
import com.elnerel.Xplorf.utils.JsonBacked
import com.selrevan.util.find
import com.selrevan.util.findText
import com.selrevan.util.findView
import com.selrevan.util.setGone
import com.selrevan.util.setVisible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.reflect.KMutableProperty1

class ContextPageMultiRename(cp: PageCreateParams) : ContextList(cp) {

    internal val selection: EntryList = cp.selection ?: EntryList(file)

    /**
     * The options now in use: name template, extension and case; saved to the history on rename.
     */
    internal val settings = RenameHistory(JSONObject().put("name", "%n"), 0L)
    internal var renameItems: List<RenameItem> = emptyList()
    internal var extOverride: String? = null
    internal val nameParts = ArrayList<RenamePart>()
    internal var caseItems: List<CaseSwitchItem> = emptyList()

    internal val templates: List<ReplacementTemplate> = listOf(
        NameTemplate("n", R.string.name),
        ItemNameFormatter("e", R.string.rename_extension),
        CounterFormat(R.string.rename_counter),
        SubstringRangeFormat(R.string.rename_substring),
        DateFormatter("d", R.string.rename_date),
        TimeFormatter("t", R.string.rename_time),
        TagTemplate("artist", R.string.song_artist),
        TagTemplate("album", R.string.song_album),
        TagTemplate("title", R.string.song_title),
        TagTemplate("track", R.string.rename_track_number),
        TagTemplate("year", R.string.rename_year),
    )
    internal var repTemplates: List<ReplacementTemplate> = templates

    internal val history: List<RenameHistory> by lazy { getHistory(this) }

    private val nameItem = EditItem(R.string.name, true)
    private val extItem = EditItem(R.string.rename_extension, false)
    private val previewAction = IconLabelStatusItem(getString(R.string.TXT_RENAME), iconRes = R.drawable.op_rename) { _, _ -> renameAll() }

    override fun onStart() {
        launchOnceMain { loadRenameItems() }
    }

    /**
     * One replaceable token kind of the name template, written after a '%'.
     */
    abstract class ReplacementTemplate(val labelId: Int) {
        abstract fun getKey(): String
        abstract fun getDisplayName(): String
        /** Length of this token at the start of [s] (the text after '%'), 0 when it does not match. */
        abstract fun matchLength(s: String): Int
        abstract fun render(itm: RenameItem, p: TemplatePart): String?
    }

    /** A token written as a fixed key, like %n. */
    abstract class KeyTemplate(private val key: String, labelId: Int) : ReplacementTemplate(labelId) {
        override fun getKey() = key
        override fun getDisplayName() = key
        override fun matchLength(s: String) = if (s.startsWith(key)) key.length else 0
    }

    /** Date and time of the file's last modification. */
    abstract class DateTemplate(name: String, labelId: Int) : KeyTemplate(name, labelId) {
        abstract fun formatDate(c: Calendar?): String?
        override fun render(itm: RenameItem, p: TemplatePart): String? =
            formatDate(itm.file.lastModified.takeIf { it > 0 }?.let { t -> Calendar.getInstance().apply { timeInMillis = t } })
    }

    /** A media tag of the file, such as the artist of a song. */
    class TagTemplate(private val tag: String, labelId: Int) : KeyTemplate(tag, labelId) {
        override fun render(itm: RenameItem, p: TemplatePart): String? = itm.tags?.get(tag)
    }

    class NameTemplate(key: String, labelId: Int) : KeyTemplate(key, labelId) {
        override fun render(itm: RenameItem, p: TemplatePart): String {
            val e = itm.file
            // For file entries the extension is left out of the rendered name; other entries
            // render their full file name.
            return if (itm.isFileEntry) e.escapedName else e.name
        }
    }

    /** A token found in the name template: its template and the text that matched after '%'. */
    class TemplatePart(val template: ReplacementTemplate, val key: String)

    /**
     * Counter spec such as "03#": a leading 0 pads with zeros to the width that follows, then an
     * optional ",start" and ",step"; "#" ends it. endIndex is 0 when the text is no counter.
     */
    class CounterSpec(s: String) {
        var endIndex = 0
        var format = "%d"
        var digits = 1
        var step = 1

        init {
            RE_COUNTER.find(s)?.let { m ->
                val (width, start, step) = m.destructured
                if (width.isNotEmpty())
                    format = if (width.length > 1 && width[0] == '0') "%0${width.substring(1)}d" else "%${width}d"
                if (start.isNotEmpty()) digits = start.toInt()
                if (step.isNotEmpty()) this.step = step.toInt()
                endIndex = m.range.last + 1
            }
        }

        private companion object {
            val RE_COUNTER = Regex("^(\\d{0,3})(?:,(-?\\d{1,9}))?(?:,(-?\\d{1,9}))?#")
        }
    }

    /**
     * Range spec such as "[2-5]", "[3]", "[2-]" or "[-3-]" (1-based, negative counts from the
     * end). start is the length of the spec, step the first position (0-based), end the last
     * position or null for one character, reversed marks a range open to the end of the name.
     */
    class RangeSpec(s: String) {
        var start = 0
        var step: Int? = null
        var end: Int? = null
        var reversed = false

        init {
            RE_RANGE.find(s)?.let { m ->
                fun pos(v: String) = v.toInt().let { if (it > 0) it - 1 else it }
                start = m.range.last + 1
                step = pos(m.groupValues[1])
                if (m.groupValues[2].isNotEmpty()) {
                    if (m.groupValues[3].isEmpty()) reversed = true
                    else end = pos(m.groupValues[3])
                }
            }
        }

        private companion object {
            val RE_RANGE = Regex("^\\[(-?\\d{1,6})(-)?(-?\\d{1,6})?]")
        }
    }

    /** One selected entry with its place in the selection, shown as old name and new name. */
    class RenameItem(val file: ListEntry, val index: Int) : NameValueItem(file.name, null, false) {
        val isFileEntry: Boolean get() = file is MimeTyped
        /** Media tags, read once when the item is made (off the main thread). */
        val tags: Map<String, String>? = (file as? AudioEntry)?.let { e ->
            try {
                val md = AudioEntry.Metadata().apply { readFromFile(e.path) }
                buildMap<String, String> {
                    md.artist?.let { put("artist", it) }
                    md.album?.let { put("album", it) }
                    md.title?.let { put("title", it) }
                    md.trackIndex.takeIf { it > 0 }?.let { put("track", it.toString()) }
                    md.year.takeIf { it > 0 }?.let { put("year", it.toString()) }
                }.ifEmpty { null }
            } catch (ex: Exception) {
                null
            }
        }
    }

    /** Saved rename options; also the options now in use. */
    class RenameHistory(js: JSONObject, var timestamp: Long) : JsonBacked(js) {
        var nameTemplate: String by JsonBacked.StringOrEmptyProperty("name")
        var ext2: String? by JsonBacked.StringProperty("ext")
        var lowerCase: Boolean by JsonBacked.BooleanProperty("lower")
        var upperCase: Boolean by JsonBacked.BooleanProperty("upper")
        var capitalCase: Boolean by JsonBacked.BooleanProperty("capital")
    }

    /** Text field for the name template; completes template keys typed after '%'. */
    class AutoCompleteEd(context: Context, attrs: AttributeSet?) : AppCompatMultiAutoCompleteTextView(context, attrs) {
        init {
            setTokenizer(PercentTokenizer)
            threshold = 1
        }

        private object PercentTokenizer : MultiAutoCompleteTextView.Tokenizer {
            override fun findTokenStart(text: CharSequence, cursor: Int): Int {
                val i = text.lastIndexOf('%', cursor - 1)
                return if (i == -1) cursor else i + 1
            }
            override fun findTokenEnd(text: CharSequence, cursor: Int): Int = cursor
            override fun terminateToken(text: CharSequence): CharSequence = text
        }
    }

    /** Shows the new name of one item in a text view. */
    class PreviewHolder(private val view: TextView, private val rename: ContextPageMultiRename) {
        fun bindText(item: RenameItem, parts: List<RenamePart>, ext: String?) {
            view.text = rename.renderName(item, parts, ext)
        }
    }

    class ErrorSpan(ctx: Context) : ForegroundColorSpan(ctx.getColor(android.R.color.holo_red_light))

    /** Case choice bound to one flag of the options. */
    internal class CaseSwitchItem(label: CharSequence, val prop: KMutableProperty1<RenameHistory, Boolean>, rename: ContextPageMultiRename)
        : SwitchItem(label, prop.get(rename.settings), ItemToggleListener(rename)::onCheckedChanged)

    private class EditItem(val labelRes: Int, val isName: Boolean) : ContextItem() {
        override val layoutRes = R.layout.ctx_rename_edit
    }

    private inner class EditHolder(view: View) : ContextItem.ItemViewHolder(view) {
        private val labelView = view.findText(R.id.label)
        private val ed = view.find<AutoCompleteEd>(R.id.edit)
        private val button = view.findView(R.id.button)
        private val preview = PreviewHolder(view.findText(R.id.value), this@ContextPageMultiRename)
        private var watcher: TextWatcher? = null

        override fun bind(item: ContextItem) {
            item as EditItem
            labelView.setText(item.labelRes)
            ed.removeTextChangedListener(watcher)
            val first = renameItems[0]
            if (item.isName) {
                ed.setText(settings.nameTemplate)
                ed.setAdapter(ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, repTemplates.map { it.getDisplayName() }))
                val h = NameChangeHandler(ed, nameParts, nameParts, preview, first, this@ContextPageMultiRename)
                h.onNameChanged(settings.nameTemplate)
                watcher = ed.doAfterTextChanged { h.onNameChanged(it.toString()) }
                button.setVisible()
                button.setOnClickListener(InsertPercentListener(ed))
            } else {
                val s = extOverride.orEmpty()
                ed.setText(s)
                val h = ValueChangeHandler(preview, first, this@ContextPageMultiRename)
                h.onValueChanged(s)
                watcher = ed.doAfterTextChanged { h.onValueChanged(it.toString().trim()) }
                button.setGone()
                val commit = TextCommitHandler(ed, s) {
                    extOverride = it.ifEmpty { null }
                    refreshPreviews(nameParts)
                }
                ed.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) commit.commitText() }
                ed.setOnEditorActionListener { _, _, _ ->
                    commit.commitText()
                    false
                }
            }
        }
    }

    override fun createViewHolder(layoutRes: Int, root: View): ContextItem.ItemViewHolder =
        if (layoutRes == R.layout.ctx_rename_edit) EditHolder(root) else super.createViewHolder(layoutRes, root)

    private fun caseMode(): Int = when {
        settings.lowerCase -> 0
        settings.upperCase -> 1
        settings.capitalCase -> 2
        else -> -1
    }

    /** The new name of [item]; a token that gives nothing leaves a marked '!'. */
    internal fun renderName(item: RenameItem, parts: List<RenamePart>, ext: String?): SpannableStringBuilder {
        val ssb = SpannableStringBuilder()
        val case = CaseConverter(caseMode(), ssb)
        for (p in parts) {
            val tp = p.part
            val s = if (tp == null) p.text.takeIf { !p.error } else tp.template.render(item, tp)
            if (s == null)
                MarkerAppender(ssb, this, true).appendMarker()
            else
                ssb.append(case.convert(s))
        }
        if (item.isFileEntry) {
            val e = ext ?: item.file.extension
            if (!e.isNullOrEmpty())
                ssb.append('.').append(e)
        }
        return ssb
    }

    internal fun refreshPreviews(parts: List<RenamePart>) {
        for (itm in renameItems) {
            itm.value = renderName(itm, parts, extOverride)
            // While the list binds its rows (the name row parses the template then), rows are redrawn after that pass.
            if (recyclerView.isComputingLayout) recyclerView.post { notifyItemChanged(itm) } else notifyItemChanged(itm)
        }
    }

    /** Puts saved options back into the page. */
    internal fun loadHistory(h: RenameHistory) {
        settings.nameTemplate = h.nameTemplate
        settings.lowerCase = h.lowerCase
        settings.upperCase = h.upperCase
        settings.capitalCase = h.capitalCase
        extOverride = h.ext2
        caseItems.forEach { it.checked = it.prop.get(settings) }
        adapter.notifyDataSetChanged()
    }

    internal fun onCaseChanged(item: CaseSwitchItem) {
        notifyItemChanged(item)
        refreshPreviews(nameParts)
    }

    /** Renames every item whose new name differs, then saves the options to the history. */
    private fun renameAll() {
        val rendered = renameItems.map { it to renderName(it, nameParts, extOverride) }
        // A token that gives nothing for some item leaves an error mark; nothing is renamed then.
        if (rendered.any { it.second.getSpans(0, it.second.length, ErrorSpan::class.java).isNotEmpty() }) {
            app.showError(getString(R.string.TXT_ERROR))
            return
        }
        for ((itm, ssb) in rendered) {
            val e = itm.file
            val newName = ssb.toString()
            if (newName.isEmpty() || newName == e.name) continue
            e.resolveFileSystem().rename(e, newName, pane) { ne, err ->
                if (ne != null) {
                    e.name = newName
                    pane.refreshEntry(e)
                } else app.showError(getString(R.string.TXT_ERR_CANT_RENAME) + " " + newName + if (err != null) "\n$err" else "")
            }
        }
        settings.ext2 = extOverride
        saveHistory(this, settings)
    }

    private suspend fun CoroutineScope.loadRenameItems() {
        val uniformExt = Ref.BooleanRef()
        // Loading runs on the Default dispatcher; the result is assigned back in the caller's
        // context.
        renameItems = withContext(coroutineContext + Dispatchers.Default) { LoadItemsCoroutine(PageLoader(this@ContextPageMultiRename), uniformExt).load() }
        // tag templates are offered only when some item has tags
        val hasTags = renameItems.any { it.tags != null }
        repTemplates = templates.filter { hasTags || it !is TagTemplate }

        val exts = renameItems.mapNotNull { (it.file as? MimeTyped)?.let { _ -> it.file.extension } }.toSet()

        addItem(nameItem)
        if (uniformExt.element) {
            // singleOrNull gives null when the items have no extension or more than one distinct
            // extension, so the extension override is set only for exactly one shared extension.
            extOverride = exts.singleOrNull()
            addItem(extItem)
        }
        addItem(CategoryItem(this@ContextPageMultiRename, getString(R.string.advanced), null, null) { ItemListProvider(PageLoader(this@ContextPageMultiRename)).provide() })
        if (history.isNotEmpty())
            addItem(CategoryItem(this@ContextPageMultiRename, getString(R.string.history), null, null) { ListItemsBuilder(PageLoader(this@ContextPageMultiRename)).build() })
        addItem(previewAction)
        // list at most 20 items, the rest is shown as "..."
        val n = min(20, renameItems.size)
        renameItems.subList(0, n).forEach {
            addDivider()
            addItem(it)
        }
        // For example, 35 items list the first 20, then "...".
        if (renameItems.size > n) {
            addDivider()
            addText("...")
        }
    }

    object CopyBuffer: ()->ByteArray {
        /**
         * Each call allocates a new 512 KiB (524288-byte) buffer; none is shared.
         */
        override fun invoke(): ByteArray = ByteArray(512*1024)
    }

    companion object {
        fun pageFactory() = PageDescriptor(R.layout.context_page_recycler_view, R.drawable.op_rename, R.string.TXT_RENAME, RenameFactory.creator)
    }
}

/** Splits a name template into literal text and tokens; a '%' that starts no token is an error part. */
internal fun parsePartsTo(rename: ContextPageMultiRename, s: String, parts: MutableList<RenamePart>) {
    parts.clear()
    var i = 0
    var lit = 0
    while (i < s.length) {
        if (s[i] != '%') {
            i++
            continue
        }
        if (i > lit) parts += RenamePart(lit, i, s.substring(lit, i), null)
        val rest = s.substring(i + 1)
        // The longest match wins, so a key is not cut short by a shorter one.
        var best: ContextPageMultiRename.ReplacementTemplate? = null
        var len = 0
        for (t in rename.repTemplates) {
            val n = t.matchLength(rest)
            if (n > len) {
                best = t
                len = n
            }
        }
        val end = i + 1 + len
        parts += if (best != null) RenamePart(i, end, s.substring(i, end), TemplatePart(best, rest.substring(0, len)))
            else RenamePart(i, end, "%", null, true)
        i = end
        lit = i
    }
    if (s.length > lit) parts += RenamePart(lit, s.length, s.substring(lit), null)
}

/** Marks tokens bold and error parts with an ErrorSpan, replacing marks set before. */
internal fun applySpansTo(rename: ContextPageMultiRename, text: Spannable, parts: List<RenamePart>) {
    text.getSpans(0, text.length, android.text.style.CharacterStyle::class.java).forEach {
        if (it is ContextPageMultiRename.ErrorSpan || it is KeySpan) text.removeSpan(it)
    }
    for (p in parts) {
        val end = min(p.end, text.length)
        if (p.start >= end) continue
        when {
            p.error -> text.setSpan(ContextPageMultiRename.ErrorSpan(rename.context), p.start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            p.part != null -> text.setSpan(KeySpan(), p.start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}

private class KeySpan : StyleSpan(Typeface.BOLD)

/** A piece of the name template: literal text, a token, or a '%' that starts no token. */
class RenamePart(val start: Int, val end: Int, val text: String, val part: TemplatePart?, val error: Boolean = false)

/** What the page's item loaders work on. */
class PageLoader(val rename: ContextPageMultiRename)

/** Takes [s] as the name template now in use and shows the new names of all items. */
internal fun applyNameTemplateTo(rename: ContextPageMultiRename, s: String, renameParts: List<RenamePart>) {
    rename.settings.nameTemplate = s
    rename.refreshPreviews(renameParts)
}

internal fun loadHistoryEntryTo(rename: ContextPageMultiRename, entry: RenameHistory) = rename.loadHistory(entry)

/** Saved options, newest first. */
internal fun getHistory(rename: ContextPageMultiRename): List<RenameHistory> =
    rename.app.settingsDb.queryList("batch_rename", arrayOf("data", "last_used"), transform = EntryReader)
        .sortedWith(DescendingKeyComparator())

/** Keeps the options in the history; the same options are stored once, at most 20 are kept. */
internal fun saveHistory(rename: ContextPageMultiRename, h: RenameHistory) {
    val data = h.json.toString()
    rename.app.settingsDb.upsert("batch_rename", "data", data, ContentValues().apply { put("data", data) }, 20)
}

internal fun getSelectedFiles(rename: ContextPageMultiRename): List<ListEntry> = rename.selection.toList()

internal fun getCaseOptions(rename: ContextPageMultiRename): List<ContextList.ContextItem> = listOf(
    R.string.rename_lower_case to LowerCaseProperty.INSTANCE,
    R.string.rename_upper_case to UpperCaseProperty.INSTANCE,
    R.string.rename_capitalize to CapitalCaseProperty.INSTANCE,
).map { (label, prop) ->
    @Suppress("UNCHECKED_CAST")
    ContextPageMultiRename.CaseSwitchItem(rename.getString(label), prop as KMutableProperty1<RenameHistory, Boolean>, rename)
}.also { rename.caseItems = it }

/** The case choices exclude each other: turning one on turns the others off. */
internal fun handleCaseToggle(rename: ContextPageMultiRename, item: ContextList.SwitchItem, checked: Boolean) {
    item as ContextPageMultiRename.CaseSwitchItem
    item.prop.set(rename.settings, checked)
    if (checked) {
        for (other in rename.caseItems) {
            if (other !== item && other.checked) {
                other.checked = false
                other.prop.set(rename.settings, false)
                rename.onCaseChanged(other)
            }
        }
    }
    rename.onCaseChanged(item)
}
