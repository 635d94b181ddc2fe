/*
 * Offers a find operation on listable directories: a dialog takes a wildcard pattern, keeps it in
 * a short history stored in preferences, then inserts a search-results root entry under the
 * searched directory in the pane. A background coroutine walks the tree with ResultCollector and
 * matches names with GlobMatcher. Each match goes through a channel to a main-thread loop that
 * adds batches under the root every 250 ms. The searchInArchives flag set in the dialog is shared
 * state read by both SearchTask and SearchFileSystem. historyItems is loaded in runOnEntry, which
 * must happen before showSearchDialog or search use it.
 */
package com.elnerel.Xplorf.ops.find

import android.widget.CheckBox
import android.widget.EditText
import androidx.core.content.edit
import com.selrevan.util.asCancelStatus
import com.selrevan.util.find
import com.selrevan.util.findView
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.DbFileSystem
import com.elnerel.Xplorf.FileSystem.DummyFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemHolder
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.ListEntryBase
import com.elnerel.Xplorf.entry.Selectable
import com.elnerel.Xplorf.entry.SymbolicLinkFile
import com.elnerel.Xplorf.entry.VolumeEntry
import com.elnerel.Xplorf.entry.ArchiveListEntry
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object FindOperation : Operation(R.drawable.op_find, R.string.TXT_FIND, "FindOperation") {
	override fun canRunOnSelectionInPane(browser: Browser, srcPane: Pane, dstPane: Pane, selection: List<Selectable>): Boolean = false
	override fun canDisplayContextMenuOnEntry(
		browser: Browser,
		srcPane: Pane,
		dstPane: Pane?,
		le: ListEntry,
		mode: Operation.Range?
	): Boolean {
		// Only directories qualify; a search-results root is itself a SearchMarker, so results
		// cannot be searched again.
		if (le !is DirEntry) return false
		if (le is SearchMarker) return false

		return le.fileSystem.canList(le)
	}

	override fun canRunOnEntry(browser: Browser, srcPane: Pane, dstPane: Pane?, le: ListEntry): Boolean = canDisplayContextMenuOnEntry(browser, srcPane, dstPane, le)
	override fun canRunOnSelection(browser: Browser, srcPane: Pane, dstPane: Pane, selection: List<Selectable>): Boolean = false

	/**
	 * Recent patterns, most recent first, persisted as one colon-joined preference string.
	 */
	private lateinit var historyItems: MutableList<CharSequence>

	override fun canRunInDirectory(browser: Browser, srcPane: Pane, dstPane: Pane, currentDir: DirEntry) = canDisplayContextMenuOnEntry(browser, srcPane, dstPane, currentDir)
	override fun runOnEntry(browser: Browser, srcPane: Pane, pane: Pane?, le: ListEntry, force: Boolean) {
		if (!canDisplayContextMenuOnEntry(browser, srcPane, pane, le)) return

		// The object is a singleton, so the history is read from preferences once per process and
		// then kept in memory.
		if (!::historyItems.isInitialized)
			historyItems = requireNotNull(browser.app.prefs.getString("search_history", "*.*:*.jpg:*.mp3:*.txt:*.pdf")).split(*charArrayOf()).filter { it.isNotEmpty() }.toMutableList<CharSequence>()
		showSearchDialog(srcPane, le as DirEntry)
	}

	/**
	 * Remembers the checkbox state between dialogs for the object's lifetime; it is not written to
	 * preferences.
	 */
	private var searchInArchives = false
	private fun showSearchDialog(pane: Pane, dir: DirEntry) {
		val dlg = BaseDialog(pane.browser, iconRes, titleRes)
		val rootView = dlg.layoutInflater.inflate(R.layout.op_find, null)

		val edit = rootView.find<EditText>(R.id.edit)

		val box = rootView.find<CheckBox>(R.id.search_in_archives)
		box.isChecked = searchInArchives

		// The keyboard action starts the same search as OK but must dismiss the dialog itself,
		// since no button handled the event.
		edit.setOnEditorActionListener { _, _, _ ->
			searchInArchives = box.isChecked
			search(pane, dir, edit)
			dlg.dismiss()
			true
		}

		val history = rootView.findView(R.id.find_history)
		// With no history the history button is disabled; otherwise the field is prefilled with
		// the most recent pattern.
		if (historyItems.isEmpty()) {
			history.isEnabled = false
		} else {
			history.setOnClickListener {
				val dlg2 = BaseDialog(pane.browser, 0, R.string.history)
				dlg2.createList(historyItems) { w ->
					edit.setText(historyItems[w])
					edit.setSelection(edit.text.length)
					dlg2.dismiss()
				}
				dlg2.setNegativeButton(R.string.cancel, null)
				// Clearing empties the shared list, persists the empty list and disables the
				// history button of the parent dialog.
				if (historyItems.isNotEmpty()) dlg2.setNeutralButton(R.string.clear) {
					historyItems.clear()
					saveHistory(pane.app)
					history.isEnabled = false
				}
				dlg2.show()
			}
			edit.setText(historyItems[0])
		}

		edit.setSelection(edit.text.length)

		dlg.setView(rootView)
		// Removes any input filters the layout put on the field, so the pattern is accepted as
		// typed.
		edit.filters = emptyArray()
		dlg.setPositiveButton(R.string.ok) {
			searchInArchives = box.isChecked
			search(pane, dir, edit)
		}
		dlg.setNegativeButton(R.string.cancel, null)
		dlg.show()
		dlg.adjustForKeyboard()
		// Selects the whole prefilled pattern so typing replaces it.
		edit.setSelection(0, edit.text.length)
		edit.requestFocus()
	}

	/**
	 * Node that holds the results in the pane; resultParents maps each match to the file system it
	 * was listed from, and getFileSystemOf prefers that mapping over the entry's own file system.
	 */
	class RootEntry(fs: BaseFileSystem, val searchedDir: DirEntry) : ListEntryBase(fs), SearchMarker {
		private val searchFs = fs
		private val rootPath: String = searchedDir.path
		init {
			iconRes = R.drawable.le_find
			name = ""
		}

		val resultParents = HashMap<ListEntry, BaseFileSystem>()
		private var searchPath: String? = null
		override val isNested get() = false
		override val path: String get() = rootPath
		override fun getFileSystemOf(le: ListEntry) = resultParents[le] ?: le.fileSystem
		fun getVolumeFileSystem(): BaseFileSystem = searchFs
		val isComplete: Boolean get() = false

		/**
		 * The results node is dropped from the pane along with its removal.
		 */
		override fun onPaneRemoved(pane: Pane) {
			super.onPaneRemoved(pane)
			pane.removeEntry(this)
		}
		override fun bindViewHolder(vh: PaneItemHolder) {
			super.bindViewHolder(vh)
			// The subtitle shows the directory currently being scanned, or nothing once searchPath
			// is null.
			setSubtitle(vh, searchPath)
		}

		fun updateResultCount(n: Int) {
			name = "${app.getString(R.string.TXT_SEARCH_RESULTS)}${"".format(Locale.US, n)}"
		}

		fun setSearchPath(v: String?) {
			searchPath = v
		}
	}

	interface SearchMarker

	/**
	 * Depth-first walk: lists a directory, adds its sorted name matches to lister.entries, then
	 * recurses into its sorted subdirectories until cancelled.
	 */
	open class ResultCollector(
		private val root: RootEntry, private val recursive: Boolean, wildCard: String,
		private val lister: BaseFileSystem.DirListing
	) {
		private val matcher = GlobMatcher(wildCard)

		private val excludedPaths = mutableSetOf(
			"/acct",
			"/proc",
			"/data/media",
			"/mnt/shell/emulated",
			"",
			"",
			"",
			"/sdcard"
		)

		init {
			try {
				// The canonical target of /sdcard is excluded too, so the same storage is not
				// reached through its resolved path.
				excludedPaths.add(File("/sdcard").canonicalPath)
			} catch (e: IOException) {
				e.printStackTrace()
			}
		}

		open fun collect(deSearched: DirEntry) {
			val fs = deSearched.fileSystem
			// Each directory gets its own listing that reuses the outer lister's cancel status,
			// filter and recursive flag.
			val s = BaseFileSystem.DirListing(deSearched, lister.cancelStatus, lister.filter, lister.isRecursive)
			val listing = try {
				fs.listChildren(s)
			} catch (e: IOException) {
				return
			}
			val matchingListEntries = ArrayList<ListEntry>(listing.size / 4)
			val directEntries = ArrayList<DirEntry>()

			for (m in listing) {
				when (m) {
					is DirEntry -> {
						if (m is VolumeEntry) {
							App.log("Don't search in volume ${m.fullPath}")
							continue
						}
						val path = m.fullPath
						if (path in excludedPaths) {
							App.log("Don't search $path")
							continue
						}
						// Subdirectories to descend into; the directory itself may still match by name
						if (m !is DbFileSystem.DbRootEntry && m !is SymbolicLinkFile && (m !is ArchiveListEntry || recursive) && m.isSelectable)
							directEntries.add(m)
					}
					is FileEntry -> {
					}
					else -> continue
				}
				// Both directories and files can match by name; other entry kinds were skipped by
				// the continue above.
				if (matcher.matches2(m.name2)) matchingListEntries.add(m)
			}
			try {
				// A failing comparator is tolerated and the listing order is kept.
				Collections.sort(matchingListEntries, lister.app.sortComparator)
			} catch (e: Exception) {
				e.printStackTrace()
			}
			for (m in matchingListEntries) {
				lister.entries.add(m)
				// Matches are re-parented to the directory they were found in and placed one level
				// below the root, so the pane shows them flat under the results node.
				root.resultParents[m] = fs
				m.parent = deSearched
				m.depth = root.depth + 1
				onMatch(m)
			}
			try {
				Collections.sort(directEntries, lister.app.sortComparator)
			} catch (e: Exception) {
				e.printStackTrace()
			}
			for (g in directEntries) {
				// Cancellation is checked only between subdirectories; a directory already being
				// listed is finished first.
				if (lister.cancelStatus.isCancelled) break
				collect(g)
			}
		}

		/**
		 * Hook called once per match after it has been added to lister.entries.
		 */
		open fun onMatch(le: ListEntry) {}
	}

	private class SearchFileSystem(private val wildCard: String, private val searchedDir: DirEntry, app: App) : DummyFileSystem(app) {
		override val typeName: String = "Search results"

		/**
		 * Listing the results root reruns the whole collection synchronously into the lister, then
		 * sets the count and clears progress and subtitle.
		 */
		override fun listDirectory(lister: BaseFileSystem.DirListing) {
			val dir = lister.parentDir as RootEntry
			ResultCollector(dir, searchInArchives, wildCard, lister).collect(searchedDir)
			dir.updateResultCount(lister.entries.size)
			lister.showProgress = false
			dir.setSearchPath(null)
		}
	}

	private fun search(pane: Pane, dir: DirEntry, text: EditText) {
		val data = text.text.toString()
		val name = data.trim()
		val app = pane.app

		// Removing then inserting at the front moves a repeated pattern to the top; trimming first
		// caps the list, e.g. 7 items plus a new name: 7 > 6 drops the last, the add restores 7.
		historyItems.remove(name)
		if (historyItems.size > 6) historyItems.removeAt(historyItems.lastIndex)
		historyItems.add(0, name)
		saveHistory(app)

		val root = RootEntry(SearchFileSystem(name, dir, app), dir)
		root.name = "${app.getString(R.string.searching)}..."
		dir.busy = true
		pane.notifyEntry(dir, Pane.UpdateReason.DirExpandMark)

		// The results root is inserted as a child of the searched directory.
		pane.addEntries(dir, EntryList(root))
		pane.registerEntry(root)
		root.busy = true
		root.assignBackgroundTask(SearchTask(root, searchInArchives, name, pane), pane)
	}

	private fun saveHistory(app: App) {
		app.prefs.edit {
			putString("search_history", historyItems.joinToString(":"))
		}
		app.saveSettings()
	}

	/**
	 * Turns a wildcard into a regex: '.' becomes a literal dot, '?' any single character, runs of
	 * '*' collapse to one; a pattern with neither dot nor star is wrapped in stars.
	 */
	private class GlobMatcher(path: String) {
		private val pattern: Pattern?
		private val dotted: Boolean

		init {
			var match = escapeSpecial(path)
			var pos = 0
			// When the pattern has a dot, names without one get a trailing dot in matches2; e.g.
			// "readme." compiles to readme\. and the name "readme" is tested as "readme.".
			dotted = match.contains('.')

			val star = match.contains('*')
			if (!dotted && !star) match = "*$match*"

			val dot = Pattern.quote(dotWildcard)
			val asterisk = Pattern.quote(asteriskWildcard)
			val questionMark = Pattern.quote(questionMarkWildcard)
			// Three alternatives whose group number selects the replacement in the loop below.
			val pt = Pattern.compile("${dot.asGroup()}|${asterisk.malformed.asGroup()}|${questionMark.asGroup()}")
			val es = pt.matcher(match)
			val text = StringBuilder()
			while (es.find()) {
				val end = es.end()

				text.append(match.substring(pos, es.start()))
				when {
					es.group(1) != null -> text.append(matchDot)
					es.group(2) != null -> text.append("")
					es.group(3) != null -> text.append(matchAnyChar)
					else -> throw AssertionError("No groups matched: $es")
				}
				pos = end
			}

			text.append(match.substring(pos))

			// An invalid resulting regex leaves pattern null, and matches2 then rejects every
			// name.
			pattern = try {
				Pattern.compile("" + text)
			} catch (e: Exception) {
				e.printStackTrace()
				null
			}
		}

		fun matches2(fileName: String): Boolean {
			pattern ?: return false
			val fileName2 = if (dotted && fileName.indexOf('.') == -1) "$fileName." else fileName
			// matches() requires the whole name to fit the pattern, not a part of it.
			return pattern.matcher(fileName2).matches()
		}

		companion object PatternEscaper {
			const val dotWildcard = "."
			const val asteriskWildcard = "*"
			const val questionMarkWildcard = "?"
			const val matchDot = "\\."
			const val matchAnyChar = "."

			/**
			 * Find single asterisks which are not part of a sequence like **
			 */
			inline val String.malformed get() = "(?<!\\*)$this(?!\\*)"

			private fun escapeSpecial(s: String): String = collapseStars(s)
				.replace("\$", "\\\$")
				.replace("(", "\\(")
				.replace(")", "\\)")

			private fun String.asGroup(): String = "($this)"

			/**
			 * Repeats until no "**" remains, e.g. "a***b" becomes "a**b", then "a*b".
			 */
			private fun collapseStars(s: String): String {
				val r = s.replace("**", "*")
				return if (r.length < s.length) collapseStars(r) else s
			}
		}
	}

	/**
	 * The job starts in the constructor: collection runs on the Default dispatcher while the
	 * main-thread loop publishes results.
	 */
	class SearchTask(val root: RootEntry, searchInArchives: Boolean, wildCard: String, val pane: Pane) : BaseFileSystem.FileAction("Search") {
		init {
			root.setSearchPath(root.searchedDir.fullPath)
		}
		private val job = GlobalScope.launch(Dispatchers.Main) {
			// Unlimited capacity means send never suspends, so runBlocking in onMatch only bridges
			// the collector thread into the channel.
			val queue = Channel<ListEntry>(Channel.UNLIMITED)
			// Last directory entered by the collector, read by the UI loop for the subtitle.
			val currentPath = AtomicReference<String>()
			val listJob = launch(coroutineContext + Dispatchers.Default) {
				val collector = object : ResultCollector(
					root, searchInArchives, wildCard,
					BaseFileSystem.DirListing(root.searchedDir, asCancelStatus(), pane.listingFilter, true)
				) {
					override fun collect(deSearched: DirEntry) {
						currentPath.set(deSearched.fullPath)
						super.collect(deSearched)
					}

					override fun onMatch(le: ListEntry) {
						super.onMatch(le)
						runBlocking { queue.send(le) }
					}
				}
				collector.collect(root.searchedDir)
			}

			val batch = EntryList()
			var count = 0
			// Periodically move found entries from the background listing into the pane
			do {
				delay(250)
				// Activity is read before draining, so one more pass after the listing ends still
				// picks up the final matches.
				val active = listJob.isActive
				while (!queue.isEmpty) batch.add(queue.receive())
				if (batch.isNotEmpty()) {
					root.isExpanded = true
					val rootIdx = pane.entries.indexOf(root)
					// If the results root has left the pane, publishing stops.
					if (rootIdx == -1) break
					// Insertion goes after the root and the results already shown, e.g. root at 10
					// with 5 shown gives index 16.
					pane.addEntries(root, batch, rootIdx + 1 + count)
					count += batch.size
					root.updateResultCount(count)
					batch.clear()
				}
				root.setSearchPath(currentPath.get())
				pane.updateEntry(root)
			} while (active)
			root.setSearchPath(null)
			root.busy = false; pane.updateEntry(root)
			// With no results the user is told and the empty results node is removed.
			if (count == 0) {
				pane.browser.showMessage(pane.browser.getText(R.string.no_matching_files_found))
				pane.removeEntry(root)
			}
			pane.browser.updateUi(false)
		}
		/**
		 * Cancelling the parent job also cancels the child listing coroutine.
		 */
		override fun cancel() {
			job.cancel()
		}
	}
}
