package com.elnerel.Xplorf.pane

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.EntryFilter
import com.elnerel.Xplorf.PaneManager
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.Settings2
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.context.ContextTabs
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2
import com.elnerel.Xplorf.FileSystem.usb.UsbOtgFileSystem
import com.elnerel.Xplorf.entry.ActionEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.LevelItem
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.Selectable
import com.elnerel.Xplorf.entry.VolumeEntry
import com.elnerel.Xplorf.ops.FavoriteToggleOperation
import com.elnerel.Xplorf.storage.MountPoint
import com.elnerel.Xplorf.sync.FileSyncTask
import com.elnerel.Xplorf.utils.MediaUtils

/**
 * One of the two panes: a flat list of entries in which an expanded folder is followed by its
 * children one level deeper. The current folder is the one last opened; it is kept per pane.
 */
class Pane(val app: App, val paneId: Int, val panes: PaneManager) {

	lateinit var browser: Browser
		private set

	/** Rows shown, top to bottom. */
	val entries = EntryList()

	val adapter = RecycleAdapter(this)

	lateinit var rootView: ViewGroup
		private set

	lateinit var recyclerView: RecyclerView
		private set

	private lateinit var titleView: TextView

	/** Folder the pane is in: the one last opened, or null at the top. */
	var currentDir: DirEntry? = null

	var currentDirectory: DirEntry?
		get() = currentDir
		set(v) { currentDir = v }

	/** Marked entries, in the order they were marked. */
	val marked: MutableList<Selectable> = ArrayList()

	val markedEntries: EntryList get() = EntryList().also { l -> marked.forEach { l.add(it.asEntry()) } }

	var visibleRange = IntRange(0, -1)
		set(v) {
			field = v
			isRangeChanged = true
		}

	/** Set when visibleRange changes; the decoration takes the new range and clears it. */
	var isRangeChanged = false

	/** Filter the listings of this pane go through. */
	val appState: EntryFilter get() = panes.listingFilter

	val listingFilter: EntryFilter get() = appState

	val displayMode: Settings2.DisplayMode get() = app.settings.displayMode

	val sharedPaths = FavoritesMap(app, paneId)

	val siblingPane: Pane get() = panes.getOtherPane(this)

	val isActive: Boolean get() = panes.activePane === this

	private var pathSavePending = false

	/** Rows of the file systems other than the volumes (app manager, clouds, DLNA, file sync, FTP, LAN, Paragon, SFTP, vault, Wi-Fi), once made. */
	var appMgrEntry: DirEntry? = null
	var cloudsEntry: DirEntry? = null
	var dlnaEntry: DirEntry? = null
	var fileSyncEntry: DirEntry? = null
	var ftpEntry: DirEntry? = null
	var lanEntry: DirEntry? = null
	var paragonEntry: DirEntry? = null
	var sftpEntry: DirEntry? = null
	var vaultEntry: DirEntry? = null
	var wifiEntry: DirEntry? = null

	/**
	 * Puts the pane's views into the container of the browser and shows the storage volumes.
	 */
	fun attach(browser: Browser, container: ViewGroup) {
		this.browser = browser
		rootView = browser.layoutInflater.inflate(R.layout.pane, container, false) as ViewGroup
		container.addView(rootView)
		titleView = rootView.findViewById(R.id.title)
		titleView.setOnClickListener { activate() }
		recyclerView = rootView.findViewById(R.id.list)
		recyclerView.layoutManager = LinearLayoutManager(browser)
		recyclerView.adapter = adapter
		recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
				visibleRange = IntRange(firstVisiblePos, lastVisiblePos)
			}
		})
		setTitleSelected(isActive)
		if (entries.isEmpty()) showVolumes()
		else adapter.notifyDataSetChanged()
	}

	/** Lists the storage volumes as the top rows. */
	fun showVolumes() {
		val fs = LocalFileSystem2.instance
		entries.clear()
		for (v in LocalFileSystem2.volumes)
			entries.add(VolumeEntry(fs, v, 0))
		// the favorite folders are the first rows, above the volumes
		for ((path, label) in sharedPaths) FavoriteToggleOperation.INSTANCE.createFavorite(this, path, label)?.let { entries.add(0, it) }
		adapter.notifyDataSetChanged()
		updateTitle()
	}

	fun setTitleSelected(selected: Boolean) {
		if (::titleView.isInitialized) titleView.isSelected = selected
		if (selected && ::browser.isInitialized) browser.clipboardBar.refresh()
	}

	/** Whether the row at pos can be marked (it then takes one grid cell, others a whole row). */
	fun isSelectable(pos: Int): Boolean = entries.getOrNull(pos)?.isSelectable == true

	fun activate() {
		if (!isActive) panes.switchActivePane(paneId)
	}

	fun setFocused(b: Boolean) {
		if (b) activate()
	}

	/** Opens the entry: a folder expands, or collapses when it is the open current folder. */
	fun openEntry(le: ListEntry, view: View? = null) {
		activate()
		if (le is ActionEntry) {
			le.onClick(this, view)
		} else if (le is DirEntry) {
			if (le.isExpanded && le === currentDir) {
				le.collapse(this)
			} else {
				selectDir(le)
				if (!le.isExpanded) le.expand(this, true)
			}
		} else {
			browser.openEntry(this, le)
		}
	}

	/** Folders made current, oldest first; the last one is the current place. */
	val history = ArrayList<EntrySnapshot>()

	/** Paths stepped back from, the last one is reopened first when stepping forward. */
	val expandedPaths = ArrayList<String>()

	/** Makes de the current folder. */
	fun selectDir(de: DirEntry?) {
		currentDir = de
		if (de != null) EntrySnapshot(de).let { if (history.lastOrNull() != it) history.add(it) }
		pathSavePending = true
		updateTitle()
		notifyMarksChanged()
	}

	private var navigation: Navigation? = null

	/**
	 * Opens path in the pane: the folders on the way are listed one after another, starting at
	 * the volume that holds it, and the folder of path becomes current. A path ending in slash-star
	 * also lists that last folder, unless dontOpen. With force, folders already listed are listed
	 * again. When path is not shown in the end a message says so, unless quiet. onFound gets the
	 * entry of path once it is shown; smooth scrolls to it smoothly.
	 */
	@JvmOverloads
	fun navigate(path: String, force: Boolean = false, dontOpen: Boolean = false, quiet: Boolean = false, smooth: Boolean = false, onFound: ((ListEntry) -> Unit)? = null) {
		val listLast = path.endsWith("/*")
		var target = if (listLast) path.substring(0, path.length - 2) else path
		if (target.length > 1) target = target.trimEnd('/')
		val n = Navigation(target, listLast && !dontOpen, force, quiet, smooth, onFound)
		navigation = n
		n.step()
	}

	@JvmOverloads
	fun openPath(path: String, force: Boolean = false, dontOpen: Boolean = false, quiet: Boolean = false, smooth: Boolean = false, onFound: ((ListEntry) -> Unit)? = null) =
		navigate(path, force, dontOpen, quiet, smooth, onFound)

	fun navigateTo(path: String) = navigate(path)

	/** Makes de current, listing it when it is not yet. */
	fun goToDir(de: DirEntry) {
		selectDir(de)
		if (!de.isExpanded) de.expand(this, true)
		scrollToEntry(entries.indexOf(de))
	}

	/** Called by a folder once its listing is in the pane; a path being opened goes on from there. */
	fun onDirListed(de: DirEntry) {
		val n = navigation ?: return
		if (n.waitingFor === de) {
			n.waitingFor = null
			n.step()
		}
	}

	private inner class Navigation(
		val target: String, val listLast: Boolean, val force: Boolean, val quiet: Boolean, val smooth: Boolean,
		val onFound: ((ListEntry) -> Unit)?
	) {
		var waitingFor: DirEntry? = null
		private val relisted = HashSet<DirEntry>()

		fun step() {
			if (navigation !== this) return
			// the deepest row on the way to the target
			var best: ListEntry? = null
			for (e in entries) {
				val p = e.path
				if ((p == target || (e is DirEntry && MediaUtils.isSubPath(p, target))) && (best == null || p.length > best.path.length))
					best = e
			}
			val e = best ?: return finish(null)
			if (e.path == target && !(listLast && e is DirEntry)) return finish(e)
			val de = e as DirEntry
			if (de.isExpanded) {
				if (!force || de in relisted) return finish(if (e.path == target) e else null)
				relisted += de
				waitingFor = de
				de.refresh(this@Pane, false)
			} else {
				waitingFor = de
				de.expand(this@Pane, true)
			}
			// a folder busy with another task is not listed
			if (!de.isExpanded) finish(null)
		}

		private fun finish(le: ListEntry?) {
			navigation = null
			waitingFor = null
			if (le == null) {
				if (!quiet) app.showToast("Path not found: $target")
				return
			}
			selectDir(le as? DirEntry ?: le.parent)
			scrollToEntry(entries.indexOf(le), smooth)
			onFound?.invoke(le)
		}
	}

	/** Goes up one level: collapses the current folder and makes its parent current. */
	fun goUp(): Boolean {
		val de = currentDir ?: return false
		de.collapse(this)
		selectDir(de.parent)
		scrollToEntry(entries.indexOf(de))
		return true
	}

	fun collapseAllDirs() {
		for (e in entries.toList()) if (e is DirEntry && e.depth == 0) e.collapse(this)
		selectDir(null)
	}

	/** Removes the rows below de that are deeper than it. */
	fun collapseChildren(de: DirEntry) {
		val idx = entries.indexOf(de)
		if (idx == -1) return
		var end = idx + 1
		while (end < entries.size && entries[end].depth > de.depth) end++
		val n = end - idx - 1
		if (n > 0) {
			entries.subList(idx + 1, end).clear()
			adapter.notifyItemRangeRemoved(idx + 1, n)
		}
	}

	/** Inserts the listed children of de right below it. */
	@JvmOverloads
	fun addEntries(de: DirEntry, items: EntryList, pos: Int = 0) {
		val idx = entries.indexOf(de)
		if (idx == -1) return
		for (e in items) e.parent = de
		entries.addAll(idx + 1 + pos, items)
		adapter.notifyItemRangeInserted(idx + 1 + pos, items.size)
	}

	fun insertEntry(pos: Int, le: ListEntry) {
		entries.add(pos, le)
		adapter.notifyItemInserted(pos)
	}

	/** Adds a top row for each file system (the partitions of a mounted USB device) at the end. */
	fun insertFileSystems(list: List<UsbOtgFileSystem>) {
		for (fs in list) UsbOtgFileSystem.UsbOtgRoot(fs, 0).let { insertEntry(entries.size, it); registerEntry(it) }
	}

	/** Removes the top rows of the file systems, with the rows listed below them. */
	fun removeFileSystems(list: List<UsbOtgFileSystem>) {
		for (e in entries.filter { it.depth == 0 && it.fileSystem in list }) removeAndDestroy(e)
	}

	fun insertLevelItem(li: LevelItem) {
		val anchor = li.anchor?.item
		var pos = if (anchor != null) entries.indexOf(anchor) + 1 else entries.size
		if (pos <= 0) pos = entries.size
		insertEntry(pos, li)
		scrollToEntry(pos)
	}

	/** Shows the level item create makes for selection under the selection's last entry. */
	fun insertSelectedEntry(selection: EntryList, retained: Boolean, create: (LevelItem.Anchor) -> LevelItem) {
		val last = selection.maxByOrNull { entries.indexOf(it) } ?: return
		insertLevelItem(create(LevelItem.Anchor(last, retained)))
	}

	/** Closes the level item open under le; false when none is open. */
	fun closeContextIfOpen(le: ListEntry): Boolean {
		val next = entryAfter(entries.indexOf(le)) as? LevelItem ?: return false
		if (next.anchor?.item !== le) return false
		next.dismiss()
		return true
	}

	/** Shows the details tabs under their entry. */
	fun openContext(tabs: LevelItem) = insertLevelItem(tabs)

	/** Tells le that this pane shows it from now on. */
	fun registerEntry(le: ListEntry) = le.onPaneAdded(this)

	/** Removes le and tells it that this pane no longer shows it. */
	fun removeAndDestroy(le: ListEntry) {
		removeEntry(le)
		le.onPaneRemoved(this)
	}

	/** Puts le in the place of old. */
	fun replaceEntry(old: ListEntry, le: ListEntry) {
		val i = entries.indexOf(old)
		if (i == -1) return
		entries[i] = le
		adapter.notifyItemChanged(i)
	}

	/** Lists path again where this pane shows it expanded, so its contents stay current. */
	fun expandPath(path: String) {
		val de = entries.firstOrNull { it is DirEntry && it.isExpanded && it.path == path } as DirEntry? ?: return
		de.refresh(this, false)
	}

	/** The disk map over the pane's list, made from the pane's views on first use. */
	val diskMap: DiskMapController by lazy { DiskMapController(this, rootView) }

	fun entryAfter(pos: Int): ListEntry? = entries.getOrNull(pos + 1)

	fun removeEntry(le: ListEntry) {
		val i = entries.indexOf(le)
		if (i == -1) return
		if (le is DirEntry) le.collapse(this)
		entries.removeAt(i)
		if (le is Selectable && marked.remove(le)) notifyMarksChanged()
		adapter.notifyItemRemoved(i)
	}

	fun moveEntry(from: Int, to: Int) {
		val e = entries.removeAt(from)
		entries.add(to, e)
		adapter.notifyItemMoved(from, to)
	}

	fun notifyEntry(le: ListEntry, reason: UpdateReason?) {
		val i = entries.indexOf(le)
		if (i != -1) notifyEntryChanged(i, reason)
	}

	fun notifyEntryChanged(idx: Int, reason: UpdateReason?) {
		if (idx in entries.indices) adapter.notifyItemChanged(idx, reason)
	}

	@JvmOverloads
	fun updateEntry(le: ListEntry, reason: UpdateReason? = null) = notifyEntry(le, reason)

	@JvmOverloads
	fun updateEntryAt(idx: Int, reason: UpdateReason? = null) = notifyEntryChanged(idx, reason)

	fun refreshEntry(le: ListEntry) = notifyEntry(le, null)

	fun notifyDataSetChangedNow() = adapter.notifyDataSetChanged()

	/** Brings the title in line with the current folder. */
	fun refresh() = updateTitle()

	/** Lists the current folder again. */
	fun refreshDir() {
		val de = currentDir ?: return showVolumes()
		de.collapse(this)
		de.expand(this, false)
	}

	private fun updateTitle() {
		if (::titleView.isInitialized)
			titleView.text = currentDir?.path ?: app.getString(R.string.storage)
		// the clipboard bar shows where a paste would go: the active pane's folder
		if (isActive && ::browser.isInitialized) browser.clipboardBar.updateDestination()
	}

	val firstVisiblePos: Int get() =
		(recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0

	val lastVisiblePos: Int get() =
		(recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: -1

	val firstVisiblePosition: Int get() = firstVisiblePos

	val lastVisiblePosition: Int get() = lastVisiblePos

	fun scrollToIndex(idx: Int) {
		if (idx in entries.indices) recyclerView.scrollToPosition(idx)
	}

	@JvmOverloads
	fun scrollToEntry(idx: Int, smooth: Boolean = false) {
		if (idx !in entries.indices) return
		if (smooth) recyclerView.smoothScrollToPosition(idx) else recyclerView.scrollToPosition(idx)
	}

	/** The bound row of le, or null while it is not on screen. */
	fun getViewHolderFor(le: ListEntry): PaneItemHolder? =
		entries.indexOf(le).let { if (it < 0) null else recyclerView.findViewHolderForAdapterPosition(it) as? PaneItemHolder }

	/** Position of the row that has the keyboard focus, -1 when none has. */
	val focusedIndex: Int get() =
		recyclerView.focusedChild?.let { recyclerView.getChildAdapterPosition(it) } ?: -1

	/** The entry of the row that has the keyboard focus. */
	val entryAtCursor: ListEntry? get() = entries.getOrNull(focusedIndex)

	fun updateCurrentDirRange(start: Int) {
		visibleRange = IntRange(start, visibleRange.last)
	}

	/** Stores the pane's folder once it has changed. */
	fun flushPathSaveIfPending() {
		if (!pathSavePending) return
		pathSavePending = false
		app.prefs.edit().putString("path$paneId", currentDir?.path).apply()
	}

	fun clearMarks() {
		for (s in marked) s.isSelected = false
		marked.clear()
		adapter.notifyItemRangeChanged(0, entries.size, UpdateReason.Mark)
		notifyMarksChanged()
	}

	/** Marks a selectable entry, as a tap on its mark does. */
	fun setMarked(le: ListEntry) {
		val s = le as? Selectable ?: return
		if (s.isSelected) return
		s.isSelected = true
		marked += s
		notifyEntry(le, UpdateReason.Mark)
		notifyMarksChanged()
	}

	/** Marks s when unmarked, else unmarks it; with moveOn the next row takes the focus, so marking goes on down the list. */
	fun updateMark(s: Selectable, moveOn: Boolean) {
		val le = s.asEntry()
		s.isSelected = !s.isSelected
		if (s.isSelected) marked += s else marked.remove(s)
		notifyEntry(le, UpdateReason.Mark)
		notifyMarksChanged()
		if (moveOn) recyclerView.findViewHolderForAdapterPosition(entries.indexOf(le) + 1)?.itemView?.requestFocus()
	}

	/** After an operation on sel (titleRes names it): entries it finished (result 0 or 1) are unmarked, the others stay marked; moved ones (1) leave both panes. */
	fun markResults(sel: EntryList, results: IntArray, titleRes: Int) {
		for (i in sel.indices) {
			if (results[i] == 1) for (p in panes.panes) p.removeEntry(sel[i])
			val s = sel[i] as? Selectable ?: continue
			if ((results[i] == 0 || results[i] == 1) && marked.remove(s)) {
				s.isSelected = false
				notifyEntry(sel[i], UpdateReason.Mark)
			}
		}
		notifyMarksChanged()
	}

	fun notifyMarksChanged() {
		if (::browser.isInitialized) browser.onSelectionChanged(true)
	}

	fun refreshMarkInfo() = updateTitle()

	fun updateMarkCount() = refreshMarkInfo()

	fun removeContextEntries() {
		for (i in entries.indices.reversed()) {
			val e = entries[i]
			if (e is LevelItem) {
				entries.removeAt(i)
				adapter.notifyItemRemoved(i)
			}
		}
	}

	fun onVolumeChanged(v: MountPoint) {
		if (currentDir == null) showVolumes()
	}

	fun onSyncStarted(task: FileSyncTask) = Unit

	fun onSyncProgress(task: FileSyncTask) = Unit

	fun onSyncFailed(task: FileSyncTask) = Unit

	fun onSyncFinished(task: FileSyncTask) = Unit

	/** Row offered where hidden files are left out of a listing: a click shows them in every pane. */
	class ShowHiddenEntry(fs: BaseFileSystem, label: String) : ActionEntry(fs, R.drawable.op_show_hidden_no, label) {
		override fun onClick(pane: Pane, view: View?) {
			pane.app.settings.setShowHidden(true)
			pane.app.settingsDb.putBoolean("showHidden", true)
			for (p in pane.browser.panes) p.collapseAllDirs()
		}
	}

	/** One listed level of a path being opened: its entries and the one to select (-1: none). */
	class ListPosition(val entries: EntryList) {
		var position = -1
	}

	/** Why a row is redrawn; passed to the adapter as the payload. */
	enum class UpdateReason {
		BgndTask, ContextButton, Custom, DirExpandMark, Mark, Metadata, StatusText, SyncDir
	}

	companion object {
		/** A favorite folder at the top of a pane, shown under the label the user gave it, if any. */
		class FavoriteDirEntry(fs: BaseFileSystem) : DirEntry(fs) {
			var label: String? = null

			override val displayName: String get() = label ?: super.displayName
		}

		/** Registers the factory of a row type and returns the view type it gets. */
		@JvmStatic
		fun registerViewType(factory: PaneItemFactory): Int {
			val l = RecycleAdapter.getViewTypeCreators()
			synchronized(l) {
				l.add(factory)
				return l.size - 1
			}
		}

		@JvmStatic
		fun log(msg: () -> String) = App.log(msg())
	}
}
