/*
 * Shows a bookmarks popup for the current folder and lets the user jump to a saved folder, add the
 * current one, remove it, or open an editor list to rename and delete entries. Bookmarks persist
 * in the app preferences under "Bookmarks" and are read once into cachedBookmarks, which the
 * popup, the add dialog and BookmarkEditor all share and change in place. Each change goes through
 * addBookmark or removeBookmark and is then written back by save, which also calls
 * notifyConfigChanged.
 */
package com.elnerel.Xplorf.ops

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import com.ralrevel.PopupMenu
import com.selrevan.util.afterTextChanged
import com.selrevan.util.afterLastSlash
import com.selrevan.util.find
import com.selrevan.util.findView
import com.selrevan.util.findText
import com.selrevan.util.toLowerCaseRoot
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.KeyBindings
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.pane.Pane
import java.util.Locale

object BookmarkOperation : Operation(R.drawable.op_bookmarks, R.string.bookmarks, "BookmarksOperation") {
    /**
     * Null until the first runOnPane call loads it; BookmarkEditor dereferences it with !!, so it
     * can only be opened after that load.
     */
    private var cachedBookmarks: MutableList<Bookmark>? = null

    private class Bookmark(val name: String, val path: String)

    override fun runOnPane(browser: Browser, pane: Pane, alt: Boolean) {
        val app = browser.app

        val bookmarks = cachedBookmarks ?: loadBookmarks(app)

        val curDirPath = pane.currentDirectory?.path ?: return

        var selectedCat: String?= null

        /**
         * Menu item order doubles as the action id: negative values are fixed actions, and values
         * from 0 up are indexes into bookmarks, matching the idx passed to addTitledItem below.
         */
        val popup = PopupMenu(browser) { _, item, _ ->
            when (val id = item.order) {
                -3 -> { //  Edit
                    BookmarkEditor(browser)
                    true
                }
                -2 -> {
                    selectedCat?.let {
                        removeBookmark(it)
                        save(app)
                    }
                    true
                }
                -1 -> {
                    showAddDialog(browser, bookmarks, R.string.add_bookmark, afterLastSlash(curDirPath), curDirPath) {
                        addAndSave(browser.app, it, curDirPath)
                    }
                    true
                }
                else -> {
                    goTo(browser, bookmarks[id].path)
                    true
                }
            }
        }
        popup.setTitleRes(R.string.bookmarks)
        popup.addItem(PopupMenu.SeparatorItem(null))
        bookmarks.forEachIndexed { idx, category ->
            val item = popup.addTitledItem(0, category.name, idx)
            // If several bookmarks share the current path, the last one in sorted order becomes
            // selectedCat, and the menu offers to remove it instead of adding the folder again.
            if (category.path == curDirPath) {
                item.isChecked = true
                selectedCat = category.name
            }
        }
        if (bookmarks.isNotEmpty()) {
            popup.addItem(PopupMenu.SeparatorItem(null))
            popup.addIconItem(R.drawable.op_settings, R.string.edit, -3)
        }
        if (selectedCat == null)
            popup.addIconItem(R.drawable.le_add, R.string.add_current_folder, -1)
        else
            popup.addTitledItem(R.drawable.le_remove, browser.getString(R.string.remove) + " \"" + selectedCat + '"', -2)

        popup.showAt(browser.menuAnchor)
    }

    /**
     * Checks only top-level DirEntry items (depth 0) and compares them as prefixes after
     * toLowerCaseRoot, so a path is accepted when it lies anywhere under one of the pane's root
     * folders.
     */
    private fun isPathInPane(pane: Pane, path: String): Boolean {
        val prefix = path.toLowerCaseRoot()
        pane.entries.forEach {
            if (it.depth == 0 && it is DirEntry && prefix.startsWith(it.path.toLowerCaseRoot()))
                return true
        }
        return false
    }

    /**
     * Names are unique keys: an existing entry with the same name is dropped first, then the list
     * is re-sorted case-insensitively, e.g. adding "alpha" to ["Beta"] gives ["alpha", "Beta"].
     */
    private fun addBookmark(name: String, path: String) {
        removeBookmark(name)
        // Does nothing while cachedBookmarks is null, which is why loadBookmarks assigns the cache
        // before it adds any entries.
        cachedBookmarks?.let {
            it += Bookmark(name, path)
            if (it.size > 1) it.sortBy { cat -> cat.name.lowercase(Locale.getDefault()) }
        }
    }

    private fun addAndSave(app: App, name: String, path: String) {
        addBookmark(name, path)
        save(app)
    }

    private fun showAddDialog(
        browser: Browser, bookmarks: List<Bookmark>, titleId: Int,
        initialName: CharSequence, initialPath: CharSequence, onOk: (String) -> Unit
    ) {
        val dlg = BaseDialog(browser, R.drawable.op_bookmarks, titleId)
        addHelp(dlg, browser)
        val v = dlg.layoutInflater.inflate(R.layout.op_bookmark_add, null)
        val etName = v.find<EditText>(R.id.name)
        v.findText(R.id.path).text = initialPath

        dlg.setView(v)

        dlg.setPositiveButton(R.string.ok) { onOk(etName.text.toString()) }
        // OK is only enabled when no bookmark has the typed name yet
        etName.afterTextChanged {
            val name = it.trim().toString()
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = bookmarks.none { bm -> bm.name == name }
        }
        dlg.setNeutralButton(R.string.cancel, null)

        // The text is set after show(), when the dialog's buttons exist, so afterTextChanged sets
        // the OK state right away; when editing, OK starts disabled because the bookmark's own
        // name is taken.
        dlg.show()
        etName.setText(initialName)
        etName.setSelection(0, etName.text.length)
        etName.requestFocus()
        dlg.adjustForKeyboard()
    }

    private fun goTo(browser: Browser, path: String) {
        var pane = browser.activePane
        // Tries the active pane first, then the sibling pane; if only the sibling has the path,
        // the active index flips between 0 and 1 before navigating.
        if (!isPathInPane(pane, path)) {
            pane = pane.siblingPane
            if (!isPathInPane(pane, path)) {
                browser.showToast("Path not found: $path")
                return
            }
            browser.paneManager.switchActivePane(1 - browser.paneManager.activeIndex)
        }
        pane.navigateTo("$path/*")
    }

    /**
     * Stored format is name@path entries joined by ':', each part Uri-encoded; entries without '@'
     * are skipped.
     */
    private fun loadBookmarks(app: App): List<Bookmark> {
        val cats = mutableListOf<Bookmark>()
        cachedBookmarks = cats
        var modified = false

        app.prefs.getString("Bookmarks", null)?.let { catStr ->
            catStr.split(':').forEach { s ->
                val eq = s.indexOf('@')
                if (eq != -1) {
                    val pathS = s.substring(eq + 1)
                    var path = Uri.decode(pathS)
                    val np = App.normalizePath(path)
                    // Paths that normalizePath changes are kept in their normalized form, and the
                    // whole list is saved again after parsing so the stored string matches.
                    if (np != path) {
                        modified = true
                        path = np
                    }
                    val name = Uri.decode(s.substring(0, eq))
                    addBookmark(name, path)
                }
            }
            if (modified) save(app)
        }

        return cats
    }

    private fun removeBookmark(name: String) {
        cachedBookmarks?.removeAll { it.name == name }
    }

    private fun save(app: App) {
        val e = app.prefs.edit()
        val cats = cachedBookmarks
        // An empty list removes the key instead of storing an empty string.
        if (cats.isNullOrEmpty())
            e.remove("Bookmarks")
        else {
            // Encoding keeps '/' readable in paths while escaping ':' and '@', so those characters
            // in a name or path cannot break the separators.
            val s = cats.joinToString(":") { Uri.encode(it.name) + '@' + Uri.encode(it.path, "/") }
            e.putString("Bookmarks", s)
        }
        e.apply()
        app.notifyConfigChanged()
    }

    private fun addHelp(dlg: BaseDialog, browser: Browser) {
        val title = browser.getString(R.string.bookmarks)
        dlg.showHelp(browser, title, R.drawable.op_bookmarks, "bookmarks-favorites")
    }

    private class BookmarkEditor(browser: Browser) : KeyBindings.ConfigListDialog(browser) {
        /**
         * The same list as cachedBookmarks, so edits here change the data the popup and save()
         * use.
         */
        private val bookmarks: MutableList<Bookmark> = cachedBookmarks!!
        private val adapter = object : BaseAdapter() {
            override fun getItem(position: Int): Bookmark = bookmarks[position]
            override fun getItemId(position: Int): Long = 0
            override fun getCount(): Int = bookmarks.size
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.bookmark_edit_item, parent, false).also {
                    // The listener is attached once per inflated row, and it reads the position
                    // from the view's tag, which bind refreshes each time the row is reused.
                    it.findView(R.id.delete).setOnClickListener { v ->
                        val idx = v.tag as Int
                        deleteAt(idx)
                    }
                }
                bind(getItem(position), view, position)
                return view
            }
        }

        init {
            setLogo(priority)
            setTitle(fallbackPriority)
            addHelp(this, browser)
            list.adapter = adapter
            list.setOnItemClickListener { _, _, position, _ ->
                val bm = bookmarks[position]
                showAddDialog(browser, bookmarks, R.string.edit, bm.name, bm.path) {
                    // A rename removes the old row and re-adds it under the new name with the same
                    // path; addBookmark then re-sorts, so the row may move to a new position.
                    if (it != bm.name) {
                        bookmarks.removeAt(position)
                        addAndSave(browser.app, it, bm.path)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
            setNegativeButton(R.string.TXT_CLOSE) {}
            show()
        }

        private fun bind(bookmark: Bookmark, view: View, pos: Int) {
            view.findText(R.id.name).text = bookmark.name
            view.findText(R.id.path).text = bookmark.path
            view.findView(R.id.delete).tag = pos
        }

        private fun deleteAt(pos: Int) {
            bookmarks.removeAt(pos)
            save(browser.app)
            // The editor closes when the last bookmark is deleted, because an empty list has
            // nothing left to edit.
            if (bookmarks.isEmpty()) dismiss()
            else adapter.notifyDataSetChanged()
        }
    }
}
