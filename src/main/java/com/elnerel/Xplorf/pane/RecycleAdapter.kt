package com.elnerel.Xplorf.pane

import android.os.Bundle
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrevel.PopupMenu
import com.selrevan.util.messageOrClassName
import com.selrevan.util.isVisible
import com.selrevan.util.setInvisible
import com.selrevan.util.setVisible
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.ContextTabs
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryMenu
import com.elnerel.Xplorf.entry.LevelItem
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.ListEntryActions
import com.elnerel.Xplorf.entry.Selectable
import com.elnerel.Xplorf.ops.Operation
import java.util.BitSet
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecycleAdapter(private val pane: Pane) : RecyclerView.Adapter<PaneItemHolder>() {
	private var markValue = false
	var lastMarkedPosition = -1
	private val operationContext = Operation.Range()
	var openMenuPosition = -1
		set(value) {
			if (field != value) {
				field = value
				pane.recyclerView.invalidate()
			}
		}


	init {
		registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
			override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
				for (pos in positionStart..<positionStart + itemCount) {
					if (pos !in pane.entries.indices) continue
					retrieveMetadata(pos, payload as Pane.UpdateReason?)
				}
			}

			override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
				// The visible range follows insertions: before its start it shifts, inside it only
				// the end grows.
				pane.visibleRange.let { range ->
					when {
						positionStart <= range.start -> // +/- inserted before visible range. Need to move current visibleRange
							pane.visibleRange = IntRange(
								range.start + itemCount,
								range.endInclusive + itemCount
							)

						positionStart <= range.endInclusive -> {
							// Inserted within visible range. Need to extend current visibleRange
							pane.visibleRange = IntRange(range.start, range.endInclusive + itemCount)
						}
					}
				}
				// Pending metadata requests store list positions, so every stored position at or
				// after the insertion point shifts by itemCount to keep pointing at the same
				// entry.
				synchronized(metadataPositions) {
					metadataPositions.entries.forEach { e ->
						val v = e.value
						if (v >= positionStart) metadataPositions[e.key] = v + itemCount
					}
				}
				for (pos in positionStart..<positionStart + itemCount) {
					retrieveMetadata(pos, null)
				}
			}

			override fun onItemRangeMoved(fromPos: Int, toPos: Int, itemCount: Int) {
				// Only single-item moves are handled; the position bookkeeping below assumes
				// exactly one entry changed place.
				check(itemCount == 1)
				if (fromPos == toPos) return
				// Only positions strictly between the two ends shift by one; the ends themselves
				// are swapped below.
				val range = min(fromPos, toPos) + 1 until max(fromPos, toPos) - 1
				synchronized(metadataPositions) {
					metadataPositions.entries.forEach { e ->
						val pos = e.value
						when {
							pos == fromPos -> metadataPositions[e.key] = toPos
							pos == toPos -> metadataPositions[e.key] = fromPos
							pos in range -> metadataPositions[e.key] =
								pos + if (fromPos < toPos)
									// position in range will be " -1 " after removal from "fromPos"
									-1
								else 1
						}
					}
				}
			}

			override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
				val to = positionStart + itemCount
				synchronized(metadataPositions) {
					val it = metadataPositions.entries.iterator()
					while (it.hasNext()) {
						val e = it.next()
						val pos = e.value
						when {
							pos < positionStart -> {
							}

							// Entries inside the removed span lose their pending request; the
							// background job sees the missing key and skips or discards its
							// result.
							pos < to -> {
								Pane.log { "${e.key.displayName} remove" }
								it.remove()
							}

							else -> // move
								metadataPositions[e.key] = pos - itemCount
						}
					}
				}
				// The visible range follows removals: a block wholly before it shifts it down, a
				// block starting inside it shrinks its end.
				pane.visibleRange.let {
					when {
						to <= it.start -> { // +/- removed before visible range. Need to move current visibleRange
							pane.visibleRange = IntRange(
								it.start - itemCount,
								it.endInclusive - itemCount
							)
						}

						it.contains(positionStart) -> {
							// Removed within visible range. Need to shrink current visibleRange
							pane.visibleRange = IntRange(it.start, it.endInclusive - itemCount)
						}
					}
				}
			}
		})
	}

	private val metadataPositions: MutableMap<ListEntry, Int> = HashMap()

	private fun retrieveMetadata(pos: Int, reason: Pane.UpdateReason?) {
		// Only a plain change or a directory sync triggers a metadata load; other payloads,
		// including Metadata itself, would otherwise loop.
		if (reason != null && reason != Pane.UpdateReason.SyncDir) return
		val e = pane.entries[pos]
		// The position is registered before launching so list changes during the load can move or
		// cancel it.
		if (e.supportsMetadata && e.toJson() == null) {
			synchronized(metadataPositions) {
				metadataPositions[e] = pos
			}
			pane.browser.launch(Dispatchers.IO) {
				// The key is checked again on the metadata dispatcher because the entry may have
				// been removed while the job waited.
				val needOpen =
					synchronized(metadataPositions) { metadataPositions.containsKey(e) }
				if (needOpen) {
					try {
						Pane.log { "${e.displayName} create" }
						e.loadMetadata()
						pane.app.settingsDb.saveFileMetadata(e)

						// Back to UI thread
						launch(Dispatchers.Main) {
							// Removing the key on the main thread yields the entry's current
							// position, already adjusted by the observer for any inserts, moves or
							// removals.
							synchronized(metadataPositions) { metadataPositions.remove(e) }?.let {
								if (it in pane.entries.indices) {
									Pane.log { "${e.displayName} rebind" }
									notifyItemChanged(it, Pane.UpdateReason.Metadata)
									// While we were computing this, entry may have been removed or added at any position...
									pane.entries[it].let { e2 ->
										if (e2 != e && e2.supportsMetadata && e2.javaClass == e.javaClass && e2.toJson() == null) {
											Pane.log { "${e.displayName} replaced while computing" }
											e2.copyFrom(e)
										}
									}
								}
							} ?: run {
								Pane.log { "${e.displayName} already removed" }
							}
						}
					} catch (ex: Throwable) {
						ex.printStackTrace()
						Pane.log { "${e.displayName} failed to create: ${ex.messageOrClassName}" }
						// A failed load drops the request so the position map does not keep a
						// stale key.
						synchronized(metadataPositions) { metadataPositions.remove(e) }
					}
				} else {
					Pane.log { "${e.displayName} was removed" }
				}
			}
		}
	}

	// Binding is always done through the payload variant
	override fun onBindViewHolder(h: PaneItemHolder, position: Int): Nothing {
		// Every bind call goes through the payload variant; reaching this overload means the
		// adapter was driven incorrectly.
		throw IllegalStateException()
	}

	private fun bindMarkState(e: ListEntry, h: PaneItemHolder) {
		h.setProgressVisible(e.bgndTask != null)
	}

	private fun updateMarkState(e: ListEntry, h: PaneItemHolder) {
		if (e !is Selectable) return
		val cb = h.markView ?: return
		when {
			e.app.useMarkMode && !pane.panes.isRefreshPending && !e.isMarked ->
				cb.setInvisible()


			e.isMarkable -> {
				val marked = e.isMarked
				h.markView?.isActivated = marked
				cb.setVisible()
			}

			else -> {
				h.markView?.isActivated = false
				if (e is DirEntry && e.isExpanded) cb.setVisible() else cb.setInvisible()
			}
		}
	}

	private fun updateContextButton(e: ListEntry, h: PaneItemHolder, position: Int) {
		val cb = h.contextButton ?: return
		cb.isSelected =
			position < pane.entries.lastIndex && pane.entries[position + 1].let { it is ContextTabs && it.anchor?.item == e }
	}

	override fun onBindViewHolder(h: PaneItemHolder, position: Int, payloads: MutableList<Any>) {
		val e = pane.entries[position]
		if (payloads.isNotEmpty()) {
			for (op in payloads) when (op) {
				Pane.UpdateReason.BgndTask -> bindMarkState(e, h)
				Pane.UpdateReason.Mark -> updateMarkState(e, h)
				Pane.UpdateReason.ContextButton -> updateContextButton(e, h, position)
				Pane.UpdateReason.StatusText -> e.refreshViewHolder(h)
				Pane.UpdateReason.DirExpandMark -> (h as? DirEntry.EntryHolder)?.let { (e as? DirEntry)?.bindExpandIcon(it) }
				Pane.UpdateReason.SyncDir -> bindEntry(e, h, position, true)
				Pane.UpdateReason.Custom -> e.refreshViewHolder(h)
				Pane.UpdateReason.Metadata -> e.refreshViewHolder(h)
				else -> App.log("Unknown payload: $op")
			}
		} else bindEntry(e, h, position, false)
	}

	override fun onFailedToRecycleView(h: PaneItemHolder): Boolean {
		App.log("onFailedToRecycleView: ${h.javaClass.simpleName}")
		return false
	}

	override fun onViewRecycled(h: PaneItemHolder) {
		h.onRecycled()
	}

	private fun bindEntry(e: ListEntry, holder: PaneItemHolder, position: Int, sync: Boolean) {
		updateMarkState(e, holder)
		if (sync) e.bindViewSync(holder) else e.bindViewHolder(holder)
		holder.setProgressVisible(e.bgndTask != null)
		// Indentation stops growing past 8 levels so deep trees keep room for content.
		val indentCount = min(e.level, 8)
		holder.indentView?.let {
			it.layoutParams = (it.layoutParams as RelativeLayout.LayoutParams).apply {
				leftMargin =
					if (e.obtainViewHolder().usesGridLayout(pane.displayMode))
						0
					else
						(holder.drawHelper.baseLevelOffset * 2 + indentCount * holder.drawHelper.levelOffset).roundToInt()
			}
		}

		if (holder.isInteractive) {
			holder.clickArea.setOnClickListener { openEntry(e, holder) }
			holder.clickArea.setOnLongClickListener { showMenu(e, it); true }
			// Secondary mouse button opens the context menu
			holder.clickArea.setOnTouchListener { v, ev ->
				if (ev.source == InputDevice.SOURCE_MOUSE && ev.isButtonPressed(MotionEvent.BUTTON_SECONDARY)) {
					showMenu(e, v); true
				} else false
			}
		}

		updateContextButton(e, holder, position)
	}

	override fun getItemCount(): Int = pane.entries.size
	override fun getItemViewType(position: Int): Int = pane.entries[position].viewType

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaneItemHolder {
		val creator = synchronized(viewTypeCreators) { viewTypeCreators[viewType] }
		val holder = creator.createItem(pane.browser, parent, pane.displayMode)
		val itemView = holder.itemView
		holder.minHeightRes.let {
			if (it != 0)
				// Example: a 48 px dimension at itemHeightPercent 125 gives 60 px.
				itemView.minimumHeight =
					pane.app.resources.getDimensionPixelSize(it) * pane.app.config.itemHeight / 100
		}
		if (holder.isInteractive) {
			itemView.setBackgroundResource(R.drawable.le_bgnd)
			itemView.isFocusable = true
			// Focusing an item, for instance by keyboard, activates its pane; this is posted so
			// activation runs after the focus change completes.
			itemView.setOnFocusChangeListener { _, hasFocus ->
				if (hasFocus && !pane.isActive) itemView.post { pane.activate() }
			}
		}

		holder.markView?.let { cb ->
			cb.setOnTouchListener(NoOpTouchListener)

			cb.setOnLongClickListener {
				// The holder's position is read at event time, since the holder may have been
				// rebound to another entry since it was created.
				val pos = holder.bindingAdapterPosition
				if (pos !in pane.entries.indices) return@setOnLongClickListener true
				val e = pane.entries[pos] as? Selectable ?: return@setOnLongClickListener true
				markRange(pos, e)
				true
			}

			cb.setOnClickListener(ItemClickListener(cb, this, holder))
		}

		holder.contextButton?.setOnClickListener {
			toggleContextTabs(holder.bindingAdapterPosition)
		}
		return holder
	}

	// Closes the context tabs of the entry if they are open, otherwise opens them
	private fun toggleContextTabs(pos: Int) {
		if (pos in pane.entries.indices) {
			pane.activate()
			val e = pane.entries[pos]
			val next = pane.entryAfter(pos) as? LevelItem
			if (next != null && next.anchor?.item == e) {
				next.dismiss()
				notifyItemChanged(pos, Pane.UpdateReason.ContextButton)
				return
			}
			pane.insertLevelItem(ContextTabs(pane, LevelItem.Anchor(e)))
		}
	}

	private fun openEntry(e: ListEntry, h: PaneItemHolder) {
		pane.activate()
		if (pane.app.useMarkMode && pane.panes.isRefreshPending) {
			// In mark mode, browsers of a subclass still navigate into directories other than the
			// expanded current one instead of toggling their mark.
			if (pane.browser::class.java != Browser::class.java && e is DirEntry
				&& (!e.isExpanded || e !== pane.currentDir)
			) {
				pane.openEntry(e, h.clickArea)
				return
			}
			val cb = h.markView
			if (cb != null && cb.isVisible && e is Selectable) {
				val isMarked = !(h.markView?.isActivated ?: false)
				h.markView?.isActivated = isMarked
				setEntryMarked(e, cb, isMarked)
				return
			}
		}

		pane.openEntry(e, h.clickArea)
	}

	// Unmarks all entries that are not at given level; returns true if any mark was removed
	fun keepMarksAtLevel(level: Int): Boolean {
		if (!pane.marked.isEmpty()) {
			val positionCache = indexEntries()
			// Marks are limited to one level at a time; each removed entry is unmarked and its row
			// redrawn when it is currently listed.
			if (pane.marked.removeMatching {
					val le = it as ListEntry
					if (le.level != level) {
						it.isMarked = false
						positionCache[le]?.let { pos -> notifyItemChanged(pos, Pane.UpdateReason.Mark) }
						return@removeMatching true
					}
					return@removeMatching false
				}) {
				pane.notifyMarksChanged()
				pane.refreshMarkInfo()
				return true
			}
		}
		return false
	}

	private fun showMenu(e: ListEntry, anchor: View) {
		// Suppressing and then re-enabling layout happens before the menu opens.
		pane.recyclerView.suppressLayout(true)
		pane.recyclerView.suppressLayout(false)
		pane.browser.overlays.hideAll()
		pane.activate()
		showContextMenu(e, anchor)
	}

	// Scroll to the nearest marked entry, if none of them is visible
	private fun selectNearestMarked() {
		val old = IntRange(pane.firstVisiblePosition, pane.lastVisiblePosition)
		val markedPositions = pane.marked.map {
			pane.entries.indexOf(it.asEntry())
		}
		val needToScroll =
			markedPositions.isEmpty() || !markedPositions.any { old.contains(it) }
		if (needToScroll) {
			// Scrolls to the closest mark above the visible area, otherwise to the first one below
			// it.
			var targetMark = markedPositions.filter { it < old.first }.lastOrNull()
			if (targetMark == null) targetMark = markedPositions.filter { it > old.last }.firstOrNull()
			targetMark?.let { pane.scrollToIndex(it) }
		}
	}

	private fun indexEntries(): Map<ListEntry, Int> =
		pane.entries.indices.zip(pane.entries) { i, e -> e to i }.toMap()

	// Sets the mark of all selectable entries at the same level from the last marked position up to given position
	fun markRange(position: Int, e: Selectable) {
		val level = e.asEntry().level
		lastMarkedPosition.let { prev ->
			if (prev == -1 || prev >= pane.entries.size || level != pane.entries[lastMarkedPosition].level) {
				lastMarkedPosition = position
				markValue = !e.isMarked
			}
		}

		// Walks one step at a time from lastMarkedPosition to position inclusive, so
		// lastMarkedPosition ends equal to position.
		while (true) {
			val e2 = pane.entries[lastMarkedPosition]
			if (e2 is Selectable && e2.level == level) {
				if (e2.isMarked != markValue) {
					e2.isMarked = markValue
					if (e2.isMarked) (pane.marked as ArrayList).add(e2)
					else pane.marked.remove(e2)
					keepMarksAtLevel(e2.asEntry().level)
					notifyItemChanged(lastMarkedPosition, Pane.UpdateReason.Mark)
				}
			}

			if (lastMarkedPosition == position) break
			if (lastMarkedPosition < position) lastMarkedPosition++ else lastMarkedPosition--
		}
		pane.notifyMarksChanged()
		pane.refreshMarkInfo()

	}

	private fun countMarkedAt(l: Int) = pane.entries.filter { it is Selectable && it.isMarked && it.level == l }.size

	private fun markChildren(parent: DirEntry) {
		val marks = pane.marked.size
		val entryListRef = pane.entries
		val parentPos = entryListRef.indexOf(parent)
		if (parentPos + 1 <= entryListRef.lastIndex) {
			for (i in parentPos + 1..entryListRef.lastIndex) {
				val e2 = entryListRef[i]
				// Children follow their parent contiguously; the first entry at the parent's level
				// or higher ends the subtree, and only direct children get marked.
				if (e2.level <= parent.level) break
				if (e2 is Selectable) {
					if (e2.level == parent.level + 1 && !e2.isMarked && e2.isMarkable) {
						e2.isMarked = true
						(pane.marked as ArrayList).add(e2)
						notifyItemChanged(i, Pane.UpdateReason.Mark)
					}
				}
			}
		}
		if (pane.marked.size != marks) {
			pane.notifyMarksChanged()
			pane.refreshMarkInfo()
		}
	}


	fun setEntryMarked(e: Selectable, cb: View, isMarked: Boolean) {
		if (e.isMarked == isMarked) return
		val e_abs = e as ListEntry
		lastMarkedPosition = pane.entries.indexOf(e)
		markValue = isMarked
		pane.activate()
		if (e is DirEntry && e.isExpanded) {
			// Marking an expanded directory that is not itself markable first clears marks on
			// other levels; only if none were cleared are its direct children marked.
			if (!e.isMarkable) {
				if (!keepMarksAtLevel(0)) markChildren(e)
				cb.isActivated = false
				return
			}

			if (markValue) {
				// Marking the first entry on a new level when other levels hold marks only clears
				// those marks; the checkbox is reset and this entry stays unmarked.
				if (countMarkedAt(e_abs.level) == 0 && keepMarksAtLevel(e_abs.level)) {
					cb.isActivated = false
					return
				}
			} else if (pane.marked.size == 1) {
				markChildren(e)
				keepMarksAtLevel(e_abs.level + 1)
				return
			}
		}

		e.isMarked = isMarked
		if (isMarked) {
			pane.marked.add(e)
			keepMarksAtLevel(e_abs.level)
		} else pane.marked.remove(e)
		pane.notifyMarksChanged()
		pane.refreshMarkInfo()
		// Scrolling is posted so it runs after the rows are rebound.
		pane.rootView.post {
			pane.scrollToIndex(lastMarkedPosition)
		}

	}

	fun showContextMenu(e: ListEntry, anchor: View) {
		// The mark count is taken before any action runs; it decides whether the menu acts on the
		// single entry or on all marked entries.
		val marksBefore = pane.marked.size
		val selNotifier = pane.browser
		val popup = PopupMenu(selNotifier) { _, item, secondary ->
			if (item is EntryMenu) item.execute(selNotifier, pane)
			else if (item is Runnable) item.run()
			else {
				val op = item.tag as Operation
				val fs = pane.panes.getOtherPane(pane)
				pane.app.logEvent("MenuAction", Bundle().apply {
					putString("item_name", op.className)
					if (marksBefore > 0) putInt("Selection", marksBefore)
				})
				if (marksBefore == 0) op.runOnEntry(selNotifier, pane, fs, e, secondary)
				else op.runSelection(selNotifier, pane, fs, pane.marked, secondary)
			}
			true
		}

		if (marksBefore == 0) {
			popup.setTitle(e.displayName)
		} else {
			val numView = popup.replaceContent(R.layout.x_menu_title_multi)
			numView.findViewById<TextView>(R.id.num).text = marksBefore.toString()
		}

		val marked = if (pane.marked.isEmpty()) null else pane.marked
		val fs = pane.panes.getOtherPane(pane)
		val isActions = e is ListEntryActions
		if (!isActions) pane.app.operations.forEach { op ->
			operationContext.reset()
			(if (marked == null) op.canDisplayContextMenuOnEntry(
				selNotifier,
				pane,
				fs,
				e,
				operationContext
			) else op.canDisplayContextMenuOnMarked(selNotifier, pane, fs, marked, operationContext))
				.let {
					if (it) {
						// A non-zero range start or end overrides the operation's default text or
						// icon.
						val r = if (operationContext.start != 0) operationContext.start
						else op.getFallbackPriorityFor(selNotifier)
						val top = if (operationContext.end != 0) operationContext.end
						else op.getPriorityFor(selNotifier)
						val item =
							PopupMenu.MenuItem2(selNotifier, top, r)
						item.tag = op
						popup.addItem(item)
					}
				}
		}

		if (!isActions) {
			if (marked == null) e.children?.forEach {
				popup.addItem(it)
			}
		}
		if (marksBefore == 0) {
			e.operations?.forEach {
				val item =
					PopupMenu.MenuItem2(selNotifier, it.priority, it.menuTextId)
				item.tag = it
				popup.addItem(item)
			}
		}

		if (popup.hasItems()) {
			if (marksBefore == 0) {
				// The row with an open menu is remembered only for single-entry menus; dismissing
				// it resets the position to -1.
				openMenuPosition = pane.entries.indexOf(e)
				pane.recyclerView.invalidate()
			}
			popup.setOnDismissListener {
				openMenuPosition = -1
			}
			popup.showAt(anchor)
			if (marked != null) selectNearestMarked()
		} else if (marksBefore == 0 && isActions) (e as ListEntryActions).showActions(pane, anchor)
	}

	class ItemClickListener(
		private val cb: View,
		private val adapter: RecycleAdapter,
		private val h: PaneItemHolder
	) : View.OnClickListener {
		override fun onClick(v: View?) {
			val pos = h.bindingAdapterPosition
			if (pos !in adapter.pane.entries.indices) return
			val e = adapter.pane.entries[pos]
			if (e !is Selectable) return
			val isMarked = !(h.markView?.isActivated ?: false)
			h.markView?.isActivated = isMarked
			adapter.setEntryMarked(e, cb, isMarked)
		}
	}

	private object NoOpTouchListener : View.OnTouchListener {
		override fun onTouch(v: View?, event: MotionEvent?) = false
	}


	companion object {
		private val viewTypeCreators = ArrayList<PaneItemFactory>()

		fun getViewTypeCreators() = viewTypeCreators

		// Removes matching items in place, keeping order of the rest; returns true if anything was removed
		private fun MutableList<Selectable>.removeMatching(l: (Selectable) -> Boolean): Boolean {
			// Flags are collected first so the predicate sees every item once, before any element
			// is overwritten.
			val removeBits = BitSet(size)
			val size = this.size
			var stayCount = size
			for (i in 0..<size) {
				if (l(get(i))) {
					removeBits.set(i)
					stayCount--
				}
			}
			// Nothing matched, so the list is left untouched and callers skip their change
			// notifications.
			if (stayCount == size) return false

			var moveFrom = 0
			var moveTo = 0
			// Compacts survivors to the front in one pass: each kept item is copied to the next
			// free slot, and the tail is cut off afterwards. Example: size 5, bits {1,3} set,
			// stayCount 3; copies indices 0,2,4 into slots 0,1,2, then clears slots 3..4.
			while (moveFrom < size && moveTo < stayCount) {
				moveFrom = removeBits.nextClearBit(moveFrom)
				this[moveTo++] = this[moveFrom++]
			}
			this.subList(moveTo, size).clear()
			return true
		}
	}
}
