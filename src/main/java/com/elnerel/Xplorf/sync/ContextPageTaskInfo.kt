/*
 * Builds the context page for one file sync task. It has rows for the task's name, its source and
 * destination folders, its sync mode and its schedule, plus a Save row for tasks not yet stored, a
 * Test row, and rows showing the last result. Edits are written straight into syncState and are
 * usually passed on to syncManager. Small private classes carry the click, pick, rename and log
 * callbacks and keep the page as owner. Status rows are tracked in items3, so refresh can remove
 * and rebuild them alone. Companion helpers turn minute counts and delays into readable text,
 * using ICU formatters on API 24 and later.
 */
package com.elnerel.Xplorf.sync

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.icu.text.DisplayContext
import android.icu.text.MeasureFormat
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.icu.util.ULocale
import android.net.Uri
import android.os.Build
import android.text.SpannableStringBuilder
import android.widget.EditText
import com.selrevan.util.afterTextChanged
import com.selrevan.util.appendWithBold
import com.selrevan.util.findText
import com.selrevan.util.getDrawableCompat
import com.selrevan.util.pathNotNull
import com.selrevan.util.messageOrClassName
import com.selrevan.util.setErrorColor
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.FileSystem.FileSystemLocator
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.ContextList
import com.elnerel.Xplorf.context.ContextList.ContextItem
import com.elnerel.Xplorf.context.ContextList.DropdownItem
import com.elnerel.Xplorf.context.ContextList.IconButtonItem
import com.elnerel.Xplorf.context.ContextList.IconLabelStatusItem
import com.elnerel.Xplorf.context.PageDescriptor
import com.elnerel.Xplorf.utils.MediaUtils
import java.util.Calendar
import java.util.Locale
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.delay

/** The task's source location (a URI string), as the location rows edit it. */
private var FileSyncTask.sourceUri: String?
	get() = source
	set(v) {
		// A bound reference to this property lets a LocationEntry read and write the source
		// without knowing which field it backs.
		source = v
	}

/** The task's destination location (a URI string). */
private var FileSyncTask.destUri: String?
	get() = destination
	set(v) {
		destination = v
	}

/**
 * Pages are created only through pageTemplate, since the constructor is private. init builds every
 * row once, and refresh afterwards rebuilds only the status rows.
 */
class ContextPageTaskInfo private constructor(params: PageDescriptor.PageCreateParams) : SyncTaskBase(params) {

	/**
	 * Choices for the schedule dropdown, in ordinal order OFF, PERIODIC, DAILY. The ordinal
	 * doubles as the dropdown index, so reordering entries changes which index maps to which mode.
	 */
	private enum class ScheduleMode(val label: Int) {
		OFF(R.string.disabled),
		PERIODIC(R.string.periodic) {
			override fun formatSummary(ctx: Context, task: FileSyncTask): String {
				return formatDuration(ctx, task.dailyMinutes ?: 0)
			}
		},
		DAILY(R.string.daily) {
			override fun formatSummary(ctx: Context, task: FileSyncTask): String {
				return formatTimeOfDay(task.periodMinutes ?: 0)
			}
		};

		/**
		 * Text shown as the schedule row's selected label, and OFF has none. PERIODIC renders
		 * dailyMinutes as a duration and DAILY renders periodMinutes as a clock time, using 0 when
		 * the field is null.
		 */
		open fun formatSummary(ctx: Context, task: FileSyncTask): String? = null
	}

	// items showing the result of the last sync, rebuilt on each refresh
	private val items3 = ArrayList<ContextItem>()

	init {
		buildItems()
	}

	override fun refresh() {
		updateStatusItems()
	}

	private fun buildItems() {
		addDivider()

		// The name row's button opens the rename dialog, and RenameConfirmAction later writes the
		// new name into this row's value.
		items.add(
			IconButtonItem(
				getString(R.string.name),
				syncState.name,
				buttonIconRes = R.drawable.ctx_edit,
				buttonDescRes = R.string.TXT_RENAME,
				onButtonClick = RenameClickHandler(this)
			)
		)

		// Each entry holds a bound property reference, so a picker can read and write the task's
		// source or destination through valueRef alone. Index 0 is source and 1 is destination,
		// which LocationPickHandler relies on to find the other location.
		val locs = listOf(
			LocationEntry(R.string.source, syncState::sourceUri),
			LocationEntry(R.string.destination, syncState::destUri)
		)

		val bindLocation = BindLocationHandler(this)
		// Each row is bound right away, so it shows the current location, "not set" or an error
		// before any pick is made.
		val locItems = locs.mapIndexed { idx, e ->
			IconButtonItem(
				getString(e.labelRes), null,
				null, null, R.drawable.ctx_edit, R.string.select_folder,
				onButtonClick = LocationPickHandler(e, idx, this, locs, bindLocation),
			).also { bindLocation(it, e) }
		}
		locItems.forEach { addItem(it) }

		val mode = FileSyncTask.SyncMode.values()
		val modes = mode.map { getString(it.titleRes) to getString(it.descriptionRes) }
		// The dropdown index equals the SyncMode ordinal, and a task with no mode starts at index
		// 0.
		items.add(
			DropdownItem(
				this,
				R.string.mode,
				modes,
				syncState.mode?.ordinal ?: 0,
				false
			) { _, idx ->
				syncState.mode = mode[idx]
				// An unsaved task keeps the choice only in syncState. It is stored when Save calls
				// updateTask.
				if (syncState.hasId())
					syncManager.updateTask(syncState)
				true
			}
		)

		val schedules = ScheduleMode.values()
		val scheduleChoices = schedules.map { getString(it.label) to null }
		// A non-null periodMinutes takes precedence over dailyMinutes. With neither set, the row
		// starts at OFF.
		val initialSchedule = when {
			syncState.periodMinutes != null -> ScheduleMode.DAILY
			syncState.dailyMinutes != null -> ScheduleMode.PERIODIC
			else -> ScheduleMode.OFF
		}

		// OFF returns true at once. The two dialog modes return false and instead call select()
		// from the dialog callback, once a value has been chosen.
		val onScheduleChange: DropdownItem.(Int) -> Boolean = onScheduleChange@{ scheduleIdx ->
			val selected = schedules[scheduleIdx]
			when (selected) {
				ScheduleMode.OFF -> {
					syncState.setScheduleOffset(null)
					syncManager.updateTask(syncState)
					true
				}

				ScheduleMode.PERIODIC -> {
					val dlg = BaseDialog(pane.browser, 0, selected.label)
					dlg.setMessage("Time after which the task will repeat")
					// The list index maps back to durationOptions. For example, index 3 means 120
					// minutes, shown as "2 hours" on API 24 and later.
					val durationStrings = durationOptions.map { formatDuration(app, it) }
					dlg.createList(durationStrings) { idx ->
						val minutes = durationOptions[idx]
						syncState.setScheduleOffset(minutes)
						syncManager.updateTask(syncState)
						this@onScheduleChange.select(selected.ordinal)
					}
					dlg.setNegativeButton(R.string.cancel, null)
					dlg.show()
					false
				}

				ScheduleMode.DAILY -> {
					// The picker starts at the stored time, or at 12:00 if none is stored. For
					// example, 570 minutes opens it at 9:30.
					val total = syncState.periodMinutes ?: 12 * 60
					TimePickerDialog(
						pane.browser, { _, hour, minute ->
							val newMinutes = hour * 60 + minute
							// Only a changed time is saved. Picking the same time as stored does
							// nothing, not even select().
							if (syncState.periodMinutes == null || syncState.periodMinutes != newMinutes) {
								syncState.setScheduleMinutes(newMinutes)
								syncManager.updateTask(syncState)
								this@onScheduleChange.select(selected.ordinal)
							}
						}, total / 60, total % 60, true
					).also {
						it.setMessage(getString(R.string.daily_task_hlp))
					}
					.show()
					false
				}
			}
		}

		items.add(
			object : DropdownItem(
				this,
				R.string.schedule,
				scheduleChoices,
				initialSchedule.ordinal,
				false,
				onScheduleChange
			) {
				// The label follows the current selection, so the row shows a duration or clock
				// time rather than just the mode name.
				override val selectedLabel: String? get() = ScheduleMode.values()[selected].formatSummary(app, syncState)
			}
		)

		addDivider()

		// Only an unsaved task gets a Save row, and the row removes itself once saving goes
		// through.
		if (!syncState.hasId()) {
			lateinit var butSave: IconLabelStatusItem
			butSave = IconLabelStatusItem(
				getString(R.string.TXT_SAVE), iconRes = R.drawable.ctx_save,
				onClick = click@{ _, _ ->
					for (id in locs.indices) {
						if (locs[id].valueRef.get() == null) {
							// blink the unset location to draw attention to it
							val item = locItems[id]
							launch {
								// Runs three cycles of "not set" then blank, at 100 ms each, 600
								// ms in all, so the row ends blank.
								repeat(3) {
									repeat(2) { j ->
										item.value = if (j == 0) getString(R.string.not_set) else ""
										notifyItemChanged(item)
										delay(100)
									}
								}
							}
							return@click
						}
					}
					// Stores the task and drops the Save row. It then updates the pane's entry,
					// and refreshes the listing only if the task has a parent directory.
					syncManager.updateTask(syncState)
					removeItem(butSave)
					openTaskPage()
					taskEntry.parentDir?.let { pane.refreshDir() }
					app.showToast(R.string.saved)
				}
			)
			items.add(butSave)
		}

		// A test run starts only when the task is idle; otherwise the row just shows a wait toast.
		items.add(
			IconLabelStatusItem(
				getString(R.string.test),
				subtitle = getString(R.string.task_test_desc), iconRes = R.drawable.ctx_verify,
				onClick = { _, _ ->
					if (!syncState.isRunning)
						syncManager.startTaskWithMode(syncState, SyncTrigger.TEST)
					else
						app.showToast(R.string._TXT_PLEASE_WAIT)
				}
			)
		)

		updateStatusItems()
	}

	private fun updateStatusItems() {
		// Previous status rows are removed before rebuilding. pos gives each new row its position
		// in order, counting from 0.
		removeItems(items3)
		items3.clear()
		var pos = 0
		val res = syncState.lastResult
		// While a run is in progress, the time shown is that run's start; otherwise it is the end
		// of the last run.
		val lastSync = res?.let { SyncTaskListEntry.Companion.formatTime(app, if (syncState.isRunning) it.startTime else it.endTime) }
			?: getString(R.string.not_yet_synced)
		items3.add(addNameValue(R.string.last_sync, lastSync, pos++))
		if (res != null) {
			res.failure?.let {
				items3.add(addNameValue(R.string.TXT_ERROR, it, pos++))
			}
			val failed = res.files.count { it.isError }
			if (failed > 0)
				items3.add(addNameValue(R.string.failed_files, failed.toString(), pos++))
			if (!syncState.isRunning) {
				items3.add(addNameValue(R.string.copy_size, MediaUtils.formatSize(app, res.copySize), pos++))
				// Duration is at least 1 s. For example, 125000 ms gives 125 s, shown as "2m 5s",
				// and 400 ms gives "1s".
				val sec = maxOf(1L, res.duration / 1000)
				val secText = "${sec % 60}s"
				val durationText = if (sec >= 60) "${sec / 60}m $secText" else secText
				items3.add(addNameValue(R.string.duration, durationText, pos++))
			} else {
				// While running, a progress row and an empty text row take the place of the size
				// and duration rows.
				items3.add(ProgressItem(getString(R.string.running)).also { addItem(it, pos++) })
				items3.add(addText("", pos++))
			}
			// A finished test run adds a log category whose items LogListProvider builds from this
			// result, and the list scrolls to the end to show it.
			if (!syncState.isRunning && res.syncMode == SyncTrigger.TEST) {
				recyclerView.scrollToPosition(items.size)
				items3.add(
					items.addCategoryItem(
						getString(R.string.task_test_log),
						res.failure?.setErrorColor(app),
						initItems = LogListProvider(res, this)
					).also { notifyItemInserted(items.size - 1) }
				)
			}
		}
	}

	private fun openTaskPage() {
		pane.updateEntry(taskEntry)
	}

	/**
	 * Opens the folder picker for one location row. idx is 0 or 1, so 1 - idx is the other
	 * location.
	 */
	private class LocationPickHandler(
		private val e: LocationEntry,
		private val idx: Int,
		private val owner: ContextPageTaskInfo,
		private val locs: List<LocationEntry>,
		private val bind: BindLocationHandler
	) : (IconButtonItem) -> Unit {
		override fun invoke(c: IconButtonItem) {
			val b = owner.pane.browser
			owner.app.showToast(R.string.select_folder)
			b.launchActivityForResult(Intent(owner.app, FileSyncLocationPicker::class.java)) picked@{ ok, data ->
				if (!ok)
					return@picked
				val path = data?.data?.toString()
				// The same folder as before was picked, so there is nothing to change.
				if (e.valueRef.get() == path)
					return@picked
				val srcPath = locs[1 - idx].valueRef.get()
				if (srcPath != null) {
					val p1 = Uri.parse(path)
					val p2 = Uri.parse(srcPath)
					// Overlap is checked only when scheme and authority match. Trailing slashes
					// are trimmed so "/a/" and "/a" compare equal, then a path lying inside the
					// other, either way round, is refused.
					if (p1.scheme == p2.scheme && p1.authority == p2.authority) {
						val l1 = p1.pathNotNull.trimEnd('/')
						val l2 = p2.pathNotNull.trimEnd('/')
						if (MediaUtils.isSubPath(l1, l2) || MediaUtils.isSubPath(l2, l1)) {
							owner.pane.browser.showError("Paths can't overlap")
							return@picked
						}
					}
				}

				// After storing the path, the row is rebound and redrawn, and the sync manager is
				// told the task changed.
				e.valueRef.set(path)
				bind(c, e)
				owner.notifyItemChanged(c)
				owner.syncManager.onTaskChanged(owner.syncState)
			}
		}
	}

	/**
	 * Fills a location row from its current value. With a host in the URI, it shows the display
	 * name (or host) in bold followed by the path; otherwise it shows the bare path. The status is
	 * "not set" or the locator's entry path.
	 */
	private class BindLocationHandler(private val owner: ContextPageTaskInfo) : (IconButtonItem, LocationEntry) -> Unit {
		override fun invoke(b: IconButtonItem, e: LocationEntry) {
			val place = e.valueRef.get()
			var desc: String? = if (place == null) owner.getString(R.string.not_set) else null
			val uri: Uri? = if (place != null) Uri.parse(place) else null
			try {
				val loc = if (uri != null) FileSystemLocator(owner.app, uri) else null
				val text: CharSequence? = if (uri != null) {
					val host = uri.host
					if (host != null) {
						SpannableStringBuilder().also {
							it.appendWithBold(loc?.displayName ?: host)
							it.append(uri.pathNotNull)
						}
					} else
						uri.path
				} else
					null
				b.value = text
				if (desc == null)
					desc = loc?.entry?.path
				b.statusText = desc
				val icon = loc?.iconRes ?: 0
				b.icon = if (icon != 0) owner.app.getDrawableCompat(icon) else null
			} catch (ex: Exception) {
				b.value = owner.getString(R.string.TXT_ERROR)
				b.statusText = ex.messageOrClassName
				b.icon = null
			}
		}
	}

	/**
	 * Shows a rename dialog prefilled with the current name, with the whole name selected.
	 */
	private class RenameClickHandler(val owner: ContextPageTaskInfo) : (IconButtonItem) -> Unit {
		override fun invoke(c: IconButtonItem) {
			val d = BaseDialog(owner.pane.browser, R.drawable.op_rename, R.string.TXT_RENAME)
			val v = d.layoutInflater.inflate(R.layout.ask_text, null)
			d.setView(v)
			val edit = v.findText(R.id.edit) as EditText
			val onConfirm = RenameConfirmAction(edit, this, c, c)
			d.setPositiveButton(R.string.ok, onConfirm)
			d.setNegativeButton(R.string.cancel, null)
			d.adjustForKeyboard()
			d.show()
			// The watcher is attached before setText below, so the OK button's state can also
			// follow the initial name.
			edit.afterTextChanged(RenameTextWatcher(d, this))
			d.submitOnEnter(edit)

			edit.setText(owner.syncState.name)
			edit.selectAll()
		}
	}

	/**
	 * row and row2 are both the name row here. The trimmed text goes to renameTask, and the row
	 * and page are updated only when it returns true.
	 */
	private class RenameConfirmAction(
		private val text: EditText,
		private val owner: RenameClickHandler,
		private val row: IconButtonItem,
		private val row2: IconButtonItem
	) : () -> Unit {
		override fun invoke() {
			val name = text.text.toString().trim()
			if (owner.owner.syncManager.renameTask(owner.owner.syncState, name)) {
				row.value = name
				owner.owner.notifyItemChanged(row2)
				owner.owner.openTaskPage()
			} else
				owner.owner.pane.browser.showError("Can't rename")
		}
	}

	/**
	 * OK is enabled only for a trimmed, non-empty name that differs from the current one. For
	 * example, " Backup " when the name is "Backup" keeps it disabled.
	 */
	private class RenameTextWatcher(private val dialog: BaseDialog, private val owner: RenameClickHandler) : (String) -> Unit {
		override fun invoke(it: String) {
			val n = it.trim()
			val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
			ok.isEnabled = n != owner.owner.syncState.name && n.isNotEmpty()
		}
	}

	private class LogListProvider(
		private val result: SyncResult,
		private val page: ContextPageTaskInfo
	) : () -> List<ContextList.ContextItem> {
		override fun invoke(): List<ContextList.ContextItem> =
			page.buildLogItems(result)
	}

	/**
	 * Pairs a label string resource with a readable and writable reference to one task location.
	 */
	class LocationEntry(
		val labelRes: Int,
		val valueRef: KMutableProperty0<String?>
	)

	companion object {
		/**
		 * Holds the page's layout, icon, title and factory; the constructor reference is how pages
		 * get created.
		 */
		val pageTemplate = PageDescriptor(
			R.layout.context_page_recycler_view, R.drawable.le_task,
			R.string.sync_task, ::ContextPageTaskInfo
		)

		/**
		 * Choices for the periodic schedule in minutes, from 15 minutes to 24 hours.
		 */
		private val durationOptions = arrayOf(15, 30, 60, 2 * 60, 4 * 60, 8 * 60, 12 * 60, 24 * 60)

		/**
		 * Shows only the largest whole unit: 90 minutes gives 1 hour and 2880 gives 2 days. Before
		 * API 24 it falls back to the unit string, a colon and the number.
		 */
		private fun formatDuration(context: Context, totalMinutes: Int): String {
			val h = totalMinutes / 60
			val m = totalMinutes % 60
			if (Build.VERSION.SDK_INT >= 24) {
				val fmt = MeasureFormat.getInstance(Locale.getDefault(), MeasureFormat.FormatWidth.WIDE)
				val measure: Measure = when {
					h >= 24 -> Measure(h / 24, MeasureUnit.DAY)
					h >= 1 -> Measure(h, MeasureUnit.HOUR)
					else -> Measure(m, MeasureUnit.MINUTE)
				}
				return fmt.format(measure)
			}
			return when {
				h >= 24 -> context.getString(R.string.day) + ": " + (h / 24)
				h >= 1 -> context.getString(R.string.hour) + ": " + h
				else -> context.getString(R.string.minute) + ": " + m
			}
		}

		/**
		 * On API 24 and later, the delay is rounded to the nearest minute: 89000 ms gives 1 minute
		 * and 90000 ms gives 2. At 60 minutes or more it rounds to hours, so 90 minutes gives 2
		 * hours.
		 */
		fun formatNextRun(delayMs: Int): String {
			if (Build.VERSION.SDK_INT >= 24) {
				val fmt = RelativeDateTimeFormatter.getInstance(
					ULocale.getDefault(), null,
					RelativeDateTimeFormatter.Style.LONG,
					DisplayContext.CAPITALIZATION_FOR_BEGINNING_OF_SENTENCE
				)
				val totalMin = (delayMs + 30_000) / 60_000
				return when {
					totalMin <= 0 -> fmt.format(RelativeDateTimeFormatter.Direction.PLAIN, RelativeDateTimeFormatter.AbsoluteUnit.NOW)
					totalMin < 60 -> fmt.format(totalMin.toDouble(), RelativeDateTimeFormatter.Direction.NEXT, RelativeDateTimeFormatter.RelativeUnit.MINUTES)
					else -> fmt.format(((totalMin + 30) / 60).toDouble(), RelativeDateTimeFormatter.Direction.NEXT, RelativeDateTimeFormatter.RelativeUnit.HOURS)
				}
			}

			// Older APIs show the clock time when the run is due, with whole minutes truncated.
			// The time is prefixed by "* " when it falls on another day of the month.
			val cal = Calendar.getInstance()
			val today = cal[Calendar.DAY_OF_MONTH]
			cal.add(Calendar.MINUTE, delayMs / 60_000)
			val totalMin = cal[Calendar.HOUR_OF_DAY] * 60 + cal[Calendar.MINUTE]
			val label = formatTimeOfDay(totalMin)
			return if (cal[Calendar.DAY_OF_MONTH] != today) "* $label" else label
		}

		/**
		 * Hours are not padded but minutes are, so 545 gives "9:05".
		 */
		fun formatTimeOfDay(totalMinutes: Int): String {
			val hours = totalMinutes / 60
			val mins = "%02d".format(Locale.ROOT, totalMinutes % 60)
			return "$hours:$mins"
		}
	}
}
