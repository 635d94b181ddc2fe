/*
 * Defines the base for actions that run on a browser's panes. Callers go through run2,
 * runSelection or runEntry, which may hide overlays first, dispatch to the overridable hooks and
 * then refresh every pane. By default the hooks fall through: a Selectable entry goes to
 * runOnSelection, then to runOnPane, and finally to runOnBrowser, which does nothing.
 * IntentOperation adds helpers for launching activities, including a chooser that offers an extra
 * "Open as" choice handled by OpenAsActivity. NameInputWatcher turns a dialog's positive button on
 * or off from the result of a background name check.
 */
package com.elnerel.Xplorf.ops

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.selrevan.util.Cancelable
import com.selrevan.util.createAsyncTask
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.Selectable
import com.elnerel.Xplorf.pane.Pane

abstract class Operation @JvmOverloads protected constructor(
	val priority: Int,
	val fallbackPriority: Int,
	val className: String,
	val order: Int = 0
) {
    var selected = false
	open val menuId = 0
	open val isVisible = true
	/**
	 * Unless overridden, the icon and title resources are the constructor's priority and
	 * fallbackPriority values.
	 */
	open val iconRes: Int get() = priority
	open val titleRes: Int get() = fallbackPriority
	open val menuVariantId: Int get() = 0
	open fun isDefaultEnabled() = true
	protected open val trashEnabled: Boolean get() = false

    private fun closeBrowserIfNeeded(browser: Browser) {
        if (shouldCloseBrowser()) {
            browser.overlays.hideAll()
        }
    }

	protected open fun runOnPane(browser: Browser, pane: Pane, toOtherPane: Boolean) = runOnBrowser(browser, toOtherPane)
	open fun runOnBrowser(browser: Browser, toOtherPane: Boolean) = Unit
	open fun runOnEntry(browser: Browser, srcPane: Pane, dstPane: Pane?, le: ListEntry, toOtherPane: Boolean = false) {
		// A single selectable entry goes through the selection path as a one-item list; any other
		// entry falls back to the pane-level hook.
		if (le is Selectable) runOnSelection(browser, srcPane, dstPane, listOf(le), toOtherPane)
		else runOnPane(browser, srcPane, toOtherPane)
	}

	protected open fun runOnSelection(browser: Browser, srcPane: Pane, dstPane: Pane?, selection: List<Selectable>, toOtherPane: Boolean) = runOnPane(browser, srcPane, toOtherPane)

	/**
	 * Builds an EntryList of the same size, converting each selectable with asEntry.
	 */
	protected fun List<Selectable>.toEntries() = EntryList(size) { this[it].asEntry() }

    class Range {
		var start = 0
		var end = 0

		fun reset() {
			start = 0
			end = 0
		}
	}

	open fun canDisplayContextMenuOnEntry(browser: Browser, srcPane: Pane, dstPane: Pane?, le: ListEntry, range: Range? = null): Boolean = false
	open fun canRunOnEntry(browser: Browser, srcPane: Pane, dstPane: Pane?, le: ListEntry): Boolean = true
	open fun canDisplayContextMenuOnMarked(browser: Browser, srcPane: Pane, dstPane: Pane?, selection: List<Selectable>, range: Range? = null): Boolean = false
	open fun canRunOnSelection(browser: Browser, srcPane: Pane, dstPane: Pane, selection: List<Selectable>): Boolean = true

	private var closeBrowserFirst = false

	private var cachedList: MutableList<Selectable>? = null
	/**
	 * Reuses one list per operation, so each call clears what an earlier call returned; a caller
	 * must finish with the list before calling this or clearCache again.
	 */
	protected fun selectSingle(me: Selectable): MutableList<Selectable> {
		val lst = cachedList ?: ArrayList<Selectable>().also { cachedList = it }
		with(lst) {
			clear()
			add(me)
		}
		return lst
	}

	protected fun clearCache() {
		cachedList?.clear()
	}

	protected fun onAlternativeRun(browser: Browser) {
		if (menuId != 0) browser.showMessage(browser.getText(menuId))
	}

	fun run2(browser: Browser, srcPane: Pane, dstPane: Pane, toOtherPane: Boolean) {
		// Marked items are ordered by their position in the pane's entry list, so the operation
		// sees them in display order rather than marking order.
		val selection = srcPane.marked.sortedBy { srcPane.entries.indexOf(it.asEntry()) }
		// With nothing marked, the operation targets the current directory, which must be non-null
		// here.
		if (selection.isNotEmpty()) runSelection(browser, srcPane, dstPane, selection, toOtherPane)
		else runEntry(browser, srcPane, dstPane, srcPane.currentDirectory!!, toOtherPane)
	}

	fun runSelection(browser: Browser, srcPane: Pane, dstPane: Pane, selection: List<Selectable>, toOtherPane: Boolean) {
		// Overlays are hidden before the operation runs, and all panes are refreshed afterwards so
		// both views show its effects.
		closeBrowserIfNeeded(browser)
		runOnSelection(browser, srcPane, dstPane, selection, toOtherPane)
		browser.panes.forEach { it.refresh() }
	}

	fun runEntry(browser: Browser, srcPane: Pane, dstPane: Pane?, le: ListEntry, toOtherPane: Boolean) {
		closeBrowserIfNeeded(browser)
		runOnEntry(browser, srcPane, dstPane, le, toOtherPane)
		browser.panes.forEach { it.refresh() }
	}

	open fun onToolbarAction(b: Browser, toolbar: Toolbar, item: View?) {
		// Toolbar use always targets the active pane, with the other pane as destination and
		// toOtherPane false.
		run2(b, b.activePane, b.paneManager.getOtherPane(b.activePane), toOtherPane = false)
	}

	val shortName: String get() {
		var name = className
		// For example, "CopyOperation" becomes "Copy"; names without the suffix are returned
		// unchanged.
		if (name.endsWith("Operation")) name = name.substring(0, name.length - "Operation".length)
		return name
	}

	open fun getPriorityFor(b: Browser) = iconRes

	protected open fun shouldCloseBrowser(): Boolean = closeBrowserFirst

	open fun getFallbackPriorityFor(b: Browser) = titleRes

	open fun canRunInDirectory(browser: Browser, srcPane: Pane, dstPane: Pane, currentDir: DirEntry): Boolean = true

	@Suppress("UNUSED_PARAMETER")
	open fun canRunOnSelectionInPane(browser: Browser, srcPane: Pane, dstPane: Pane, selection: List<Selectable>): Boolean = canRunInDirectory(browser, srcPane, dstPane, srcPane.currentDirectory!!)

	abstract class IntentOperation protected constructor(priority: Int, fallbackPriority: Int, className: String) : Operation(priority, fallbackPriority, className) {

		companion object {
			/**
			 * A requestCode of 0 starts the activity without expecting a result; otherwise a
			 * result is requested. A missing handler is only logged.
			 */
			fun Activity.startActivity(requestCode: Int, init: Intent.() -> Unit) {
				val i = Intent().apply(init)
				try {
					if (requestCode == 0) startActivity(i)
					else startActivityForResult(i, requestCode)
				} catch (e: ActivityNotFoundException) {
					e.printStackTrace()
				}
			}

			/**
			 * A missing handler is only logged, while any other failure is shown to the user
			 * through App.showError.
			 */
			fun startActivitySafe(act: Activity, int: Intent) {
				try {
					act.startActivity(int)
				} catch (e: ActivityNotFoundException) {
					e.printStackTrace()
				} catch (e: Exception) {
					App.showError(act, e.messageOrClassName, true)
				}
			}

			fun startChooser(act: Activity, intent: Intent, title: Int) {
				// "Open as" is offered as an extra choice in the system chooser
				val initIntent = Intent(act, OpenAsActivity::class.java)
					.putExtra(Intent.EXTRA_INTENT, intent)

				// The chooser lists handlers for the original intent, with the "Open as" intent
				// added as an initial entry.
				val chooser = Intent.createChooser(intent, act.getText(title))
					.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(initIntent))
				startActivitySafe(act, chooser)
			}
		}

		// Intent-based operations always hide the browser overlays before they run.
		protected override fun shouldCloseBrowser() = true

		class OpenAsActivity : AppCompatActivity() {
			override fun onCreate(savedInstanceState: Bundle?) {
				super.onCreate(savedInstanceState)
				val app = application as App
				if (!app.isDarkTheme()) setTheme(R.style.EmptyTheme_Light)

				@Suppress("DEPRECATION")
				val opIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
				// Without a wrapped intent there is nothing to open, so the activity ends at once.
				if (opIntent == null) {
					finish()
					return
				}

				val dlg = BaseDialog(this, R.drawable.op_open_by_system, R.string.open_as)

				val items = Browser.openAsTypes.map {app.getString(it.first)}
				dlg.setNegativeButton(R.string.cancel, null)
				dlg.createList(items) { which ->
					val mimeType = Browser.openAsTypes[which].second + "/*"
					// If the app has its own viewer for the type, the intent is aimed at it
					// explicitly; otherwise it stays implicit.
					app.findViewerActivity(mimeType)?.let { opIntent.setClass(applicationContext, it) }
					// Text types carry the default charset setting so the viewer can decode the
					// content.
					if (mimeType.startsWith("text/")) opIntent.putExtra("com.elnerel.Xplorf.encoding", app.settings.defaultCharset)
					// The data URI is kept and only the MIME type is replaced.
					opIntent.setDataAndType(opIntent.data, mimeType)
					try {
						startActivity(opIntent)
					} catch (e: Exception) {
						app.reportError(e)
					}
				}
				// Finishing on dismiss ends the activity whether the user picks an item or
				// cancels.
				dlg.setOnDismissListener { finish() }
				dlg.show()
			}
		}
	}

	open class NameInputWatcher(private val dlg: BaseDialog, private val de: DirEntry) : TextWatcher {
		private var pendingJob: Cancelable? = null
		private var enabled = true

		override fun afterTextChanged(s: Editable) {}
		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

		// Name is validated in background; positive button follows the result
		open fun validateName(name: String) {
			// The previous check is cancelled so that a stale result for an older name cannot
			// change the button.
			pendingJob?.cancel()
			pendingJob = createAsyncTask({de.onBind().isValidName(de, name)}) { ok ->
				if (ok != enabled && dlg.isShowing) {
					enabled = ok
					updatePositiveButton(name, ok)
				}
			}
		}

		open fun updatePositiveButton(name: String, valid: Boolean) {
			// A direct call also cancels any check in flight, so this explicit state wins over a
			// late background result.
			pendingJob?.cancel()
			enabled = valid
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = valid
		}

		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			// Surrounding whitespace is removed before validation, so " a " is checked as "a".
			val name = s.toString().trim()
			validateName(name)
		}
	}
}
