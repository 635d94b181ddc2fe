package com.elnerel.Xplorf

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.elnerel.Xplorf.entry.LevelStyle
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.ExportSettingsOperation
import com.elnerel.Xplorf.ops.ImportSettingsOperation
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.ops.mkdir.NewPhotoOperation
import com.elnerel.Xplorf.pane.Pane
import com.selrevan.util.messageOrClassName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * The main screen: two panes side by side, the active one marked by its title. Subclasses
 * (pickers, shortcut chooser) narrow the entries and operations offered.
 */
open class Browser : AppCompatActivity(), CoroutineScope by MainScope() {

	val app: App get() = application as App

	fun app(): App = app

	lateinit var paneManager: PaneManager
		private set

	lateinit var drawHelper: LevelStyle
		private set

	/** Loads the thumbnails and icons of the rows shown; rows released on collapse stop their loads. */
	lateinit var entryWatcher: ThumbnailLoader
		private set

	private lateinit var rootLayout: ViewGroup

	fun rootLayout(): ViewGroup = rootLayout

	/** The bar that holds entries copied or cut for pasting in the active pane. */
	val clipboardBar: ClipboardBar by lazy { ClipboardBar(this, rootLayout) }

	/** The view menus opened from the browser's buttons and keys are shown at. */
	val menuAnchor: View get() = rootLayout

	val panes: Array<Pane> get() = paneManager.panes

	val activePane: Pane get() = paneManager.activePane

	fun activePane(): Pane = activePane

	/** Makes the other pane the active one. */
	fun switchPanes() = paneManager.switchActivePane(1 - paneManager.activeIndex)

	/** The filter every listing of this browser goes through. */
	open val listingFilter: EntryFilter by lazy { createFilter() }

	protected open fun createFilter(): EntryFilter = EntryFilter(app)

	override fun onCreate(savedInstanceState: Bundle?) {
		app.setupActivity(this)
		super.onCreate(savedInstanceState)
		app.browser = this
		rootLayout = layoutInflater.inflate(R.layout.browser, null) as ViewGroup
		toolbar = rootLayout.findViewById(R.id.toolbar)
		entryWatcher = ThumbnailLoader(app, app.thumbnailCache, rootLayout)
		drawHelper = LevelStyle(app, this, entryWatcher, 0, 0, 0)
		paneManager = PaneManager(app)
		paneManager.attachBrowser(this)
		setContentView(rootLayout)
		paneManager.panes[0].attach(this, rootLayout.findViewById(R.id.pane0))
		paneManager.panes[1].attach(this, rootLayout.findViewById(R.id.pane1))
		paneManager.forceActivePane(0)
		updateButtons()
	}

	/** The toolbar over the panes: a button for each operation the button bindings show. */
	lateinit var toolbar: Toolbar
		private set

	/** Makes the toolbar's buttons anew from the button bindings, in their order. */
	fun updateButtons() {
		val row = toolbar.findViewById<ViewGroup>(R.id.toolbar_buttons)
		row.removeAllViews()
		for (op in app.buttonBindings.operations) {
			if (!op.selected || !isOperationAllowed(op)) continue
			// the icons are placeholders alike, so each button also says its operation's name
			row.addView(Button(this).apply {
				setCompoundDrawablesWithIntrinsicBounds(0, op.getPriorityFor(this@Browser), 0, 0)
				text = getString(op.titleRes)
				textSize = 10f
				isAllCaps = false
				contentDescription = text
				setOnClickListener { v ->
					app.buttonBindings.logButtonClick(op, false)
					// Operations run on the active pane's folder: none is open before a volume is.
					if (activePane.currentDirectory != null) op.onToolbarAction(this@Browser, toolbar, v)
				}
			})
		}
	}

	override fun onDestroy() {
		cancel()
		if (app.browser === this) app.browser = null
		super.onDestroy()
	}

	/** Popups shown over the panes, closed together before another opens. */
	val overlays = Overlays()

	class Overlays {
		private val shown = ArrayList<DialogInterface>()

		fun add(d: DialogInterface) {
			shown.add(d)
		}

		fun hideAll() {
			val l = ArrayList(shown)
			shown.clear()
			for (d in l) d.dismiss()
		}
	}

	/** Brings the toolbar and the panes' titles in line with the panes' state. */
	open fun updateUi(animate: Boolean) {
		for (p in paneManager.panes) p.refresh()
		updateButtons()
	}

	fun refreshAll() {
		for (p in paneManager.panes) p.notifyDataSetChangedNow()
		updateUi(false)
	}

	/** Whether the entry may be shown in this browser. */
	open fun isEntryAllowed(le: ListEntry): Boolean = true

	/** Whether the operation is offered in this browser. */
	open fun isOperationAllowed(op: Operation): Boolean = true

	open fun canAddPaneRootEntry(le: ListEntry): Boolean = isEntryAllowed(le)

	/** Called when marks change; markingChanged tells whether entries were (un)marked. */
	open fun onSelectionChanged(markingChanged: Boolean) {
		if (markingChanged) clipboardBar.onMarksChanged()
	}

	/** Opens a file: by the app's viewer for its type, else by the system's chooser. */
	open fun openEntry(pane: Pane, le: ListEntry) = openEntry(pane, le.createIntent(), le)

	/** Opens le by the given intent. */
	open fun openEntry(pane: Pane, intent: Intent, le: ListEntry) {
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			showError(getString(R.string.no_app_for_file))
		} catch (e: Exception) {
			showError(e.messageOrClassName)
		}
	}

	/** Back goes up one folder in the active pane; at the top it leaves. */
	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
		if (keyCode == KeyEvent.KEYCODE_BACK && activePane.goUp()) return true
		app.keyBindings.operationFor(keyCode)?.let { op ->
			if (isOperationAllowed(op)) op.run2(this, activePane, paneManager.getOtherPane(activePane), false)
			return true
		}
		return super.onKeyDown(keyCode, event)
	}

	fun showError(msg: CharSequence) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
	}

	fun showMessage(msg: CharSequence) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
	}

	fun showToast(msg: CharSequence) = showMessage(msg)

	/** Readies an intent that hands a file to another app: the receiver may read the data it names. */
	fun prepareIntent(intent: Intent) {
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
	}

	/** The wait indicator over the panes, shown while a job started here runs. */
	private val progressView: ProgressBar by lazy {
		ProgressBar(this).also {
			it.isIndeterminate = true
			rootLayout.addView(it, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
		}
	}

	fun setProgressVisibility(visibility: Int) {
		progressView.visibility = visibility
	}

	fun setBusy(busy: Boolean) = setProgressVisibility(if (busy) View.VISIBLE else View.GONE)

	private var resultKeys = 0

	/** Starts the activity of intent; onResult gets whether it ended with RESULT_OK, and its result. */
	fun launchActivityForResult(intent: Intent, onResult: (Boolean, Intent?) -> Unit) {
		var launcher: ActivityResultLauncher<Intent>? = null
		launcher = activityResultRegistry.register("result${resultKeys++}", ActivityResultContracts.StartActivityForResult()) { r ->
			launcher?.unregister()
			onResult(r.resultCode == RESULT_OK, r.data)
		}
		launcher.launch(intent)
	}

	/**
	 * Results of the activities operations started: 5 a folder to export the settings to, 6 a
	 * settings file to import, 15 the camera's photo for the active pane's folder.
	 */
	@Deprecated("Deprecated in Java")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == 15 && resultCode == RESULT_OK) NewPhotoOperation.INSTANCE.onPhotoCaptured(this, activePane)
		val uri = data?.data
		if (resultCode != RESULT_OK || uri == null) return
		try {
			when (requestCode) {
				5 -> ExportSettingsOperation.INSTANCE.exportTo(this, uri)
				6 -> ImportSettingsOperation.INSTANCE.importSettings(this, uri)
			}
		} catch (e: Exception) {
			showError(e.messageOrClassName)
		}
	}

	/** Lets the user choose an image with the system picker; onPicked gets the result's intent. */
	fun pickImage(onPicked: (Intent) -> Unit) =
		launchActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)) { ok, data ->
			if (ok && data != null) onPicked(data)
		}

	companion object {
		/** Tells that a feature needs donation level level (1..4, 16) and offers the donation screen. */
		@JvmStatic
		fun showDonation(browser: Browser, level: Int, iconRes: Int, reason: String) {
			val ids = DonateActivity.beerStringIds()
			val idx = (if (level >= 16) ids.size - 1 else level - 1).coerceIn(ids.indices)
			BaseDialog(browser, iconRes, R.string.donation_required).apply {
				setMessage(browser.getString(R.string.donation_required_hlp, browser.getString(ids[idx])))
				setPositiveButton(R.string.donate) { browser.app.showDonateDialog(browser, level, reason) }
				setNegativeButton(R.string.cancel) { }
				show()
			}
		}

		/** The "Open as" choices: their title and the major MIME type they open as. */
		val openAsTypes = listOf(R.string.text to "text", R.string.image to "image", R.string.audio to "audio", R.string.video to "video")
	}
}
