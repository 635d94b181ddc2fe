/*
 * Creates a launcher shortcut for one list entry. A name dialog collects the label, then a
 * coroutine builds a ShortcutInfoCompat whose intent and icon depend on the entry kind, and the
 * result goes to ShortcutManagerCompat.requestPinShortcut. Directories, and files on other file
 * systems, reopen this app's Browser with a "shortcut" extra. Files on FileSystemLocator schemes
 * get an ACTION_VIEW content-URI intent, optionally bound to an app picked in a suspending
 * chooser. Pin support is asked once and kept in this singleton.
 */
package com.elnerel.Xplorf.ops

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Build
import android.widget.Button
import android.widget.EditText
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.FileSystemLocator
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.AlertDialogsKt
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.MediaEntry
import com.elnerel.Xplorf.pane.Pane
import com.selrevan.util.afterTextChanged
import com.selrevan.util.afterLastSlash
import com.selrevan.util.setVisible
import com.elnerel.Xplorf.utils.MediaUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object LauncherShortcutOperation : Operation(R.drawable.op_shortcut, R.string.add_shortcut, "ShortcutOperation") {
	/**
	 * Null until canDisplayContextMenuOnEntry first asks ShortcutManagerCompat, then reused for
	 * every later entry and Browser.
	 */
	private var cachedSupported: Boolean? = null

	private class ButtonEnabler(private val button: Button) {
		fun updateEnabled(s: String) {
			// The name is not trimmed, so a single space still enables OK.
			button.isEnabled = s.isNotEmpty()
		}
	}

	private class NameConfirmAction(private val text: EditText,
							private val browser: Browser,
							private val le: ListEntry,
							private val onCreated: (ShortcutInfoCompat) -> Unit) {
		fun onConfirm() {
			// The name is read at confirm time. Building may suspend for icon loading or the app
			// chooser, so it runs in a coroutine on browser. A null result means the chooser was
			// cancelled, and no pin request follows.
			val name = text.text.toString()
			browser.launch {
				val si = createShortcut(browser, le, name)
				if (si != null)
					onCreated(si)
			}
		}
	}

	private class LoadIconTask(private val browser: Browser, private val le: ListEntry) {
		fun run(): IconCompat? {
			val iconCache = browser.app.thumbnailCache
			// A missing thumbnail or one without a bitmap gives null, which lets createShortcut
			// fall back to a file-type icon.
			val res = iconCache.getThumbnail(le, null) ?: return null
			val bmp = res.bitmap ?: return null
			return IconCompat.createWithBitmap(bmp)
		}
	}

	// Resumes with true once an entry is picked, with false when the dialog is cancelled
	private class AppChooserDialog(private val cont: Continuation<Boolean>, private val list: List<ActivityInfo>, private val pm: PackageManager, private val intent: Intent) {
		fun setupDialog(c: BaseDialog) {
			// The default row comes before the activities; ChooserItemViewType gives it type 0
			// (TextHolder), and apps get IconNameStatusHolder.
			c.setItems(listOf<Any>(R.string.sort_default) + list, ShortcutViewHolderFactory.INSTANCE, ChooserItemViewType) { vh, itm ->
				if (itm is Int) {
					(vh as TextHolder).textView.setText(itm)
					vh.itemView.setOnClickListener {
						// The intent is left without a component, so the system picks the viewer
						// when the shortcut is launched.
						cont.resume(true)
						c.dismiss()
					}
				} else if (itm is ActivityInfo) {
					vh as IconNameStatusHolder
					val appLabel = itm.applicationInfo.loadLabel(pm)
					vh.iconView.setImageDrawable(itm.loadIcon(pm))
					vh.nameView.text = appLabel
					// The activity label is shown only when it differs from the app label, such as
					// an app with several viewer activities.
					val activityLabel = itm.loadLabel(pm).takeIf { it != appLabel }
					vh.statusView.text = activityLabel
					vh.statusView.setVisible(activityLabel != null)
					vh.itemView.setOnClickListener {
						// Binds the intent that createShortcut will store in the shortcut to
						// exactly this activity.
						intent.setClassName(itm.packageName, itm.name)
						cont.resume(true)
						c.dismiss()
					}
				}
			}
			c.setOnCancelListener {
				cont.resume(false)
			}
		}
	}

	/** Row type of the chooser: 0 for the default row (a text resource), 1 for an app. */
	private object ChooserItemViewType : (Any) -> Int {
		override fun invoke(itm: Any) = if (itm is Int) 0 else 1
	}

	private fun createIcon(context: Context, id: Int) =
		if (Build.VERSION.SDK_INT >= 26) IconCompat.createWithResource(context, id)
		else {
			// Below API 26 the resource is decoded and composited onto the plain app icon.
			val orig = BitmapFactory.decodeResource(context.resources, id)
			IconCompat.createWithBitmap(makeBadgedBitmap(context, orig))
		}

	private fun makeBadgedBitmap(context: Context, orig: Bitmap?): Bitmap {
		val b = BitmapFactory.decodeResource(context.resources, R.drawable.icon_plain)
		// With no bitmap to draw, the plain icon is returned unchanged.
		orig ?: return b

		// BitmapFactory returns an immutable bitmap by default, and Canvas needs a mutable copy.
		val b2 = b.copy(Bitmap.Config.ARGB_8888, true)
		val bw = b2.width / 2
		val o = MediaUtils.scaleBitmap(orig, bw, bw, false)
		val c = Canvas(b2)
		val m = Matrix()
		// Centres the scaled image; for a 192 px base scaled to 96 px, the offset is (192-96)/2 =
		// 48 on each axis.
		m.postTranslate(((b2.width - o.width) / 2).toFloat(), ((b2.height - o.height) / 2).toFloat())
		c.drawBitmap(o, m, null)
		return b2
	}

	private fun putShortcutExtras(intent: Intent, browser: Browser, s: String) {
		intent.setClassName(browser, Browser::class.java.name)
		// Extra format is "paneId:path", such as "1:/sdcard/Download", using the active pane at
		// creation time rather than srcPane.
		intent.putExtra("shortcut", "${browser.activePane.paneId}:$s")
	}

	/**
	 * Offered only on entries, never for the current directory itself.
	 */
	override fun canRunInDirectory(browser: Browser, srcPane: Pane, dstPane: Pane, currentDir: DirEntry): Boolean = false

	override fun runOnEntry(browser: Browser, srcPane: Pane, dstPane: Pane?, le: ListEntry, fromContextMenu: Boolean) {
		showNameDialog(browser, le, { shortcutCreated(browser, it) })
	}

	override fun canDisplayContextMenuOnEntry(browser: Browser, srcPane: Pane, pane: Pane?, le: ListEntry, overrideTitle: Operation.Range?): Boolean {
		val supported = cachedSupported
			?: ShortcutManagerCompat.isRequestPinShortcutSupported(browser).also { cachedSupported = it }

		if (!supported)
			return false

		// For directories, the title range's end is replaced with the directory shortcut drawable.
		if (le is DirEntry && overrideTitle != null)
			overrideTitle.end = R.drawable.op_shortcut_dir
		return true
	}

	private fun shortcutCreated(browser: Browser, si: ShortcutInfoCompat) {
		ShortcutManagerCompat.requestPinShortcut(browser, si, null)
	}

	private suspend fun createShortcut(browser: Browser, le: ListEntry, name: String): ShortcutInfoCompat? {
		// The id is the creation time in milliseconds, so each new shortcut normally gets a new
		// id.
		val sb = ShortcutInfoCompat.Builder(browser, System.currentTimeMillis().toString())
		val intent = Intent(Intent.ACTION_VIEW)
		val icon: IconCompat
		when (le) {
			is DirEntry -> {
				// Directories return early with their own icon resource and a Browser intent.
				putShortcutExtras(intent, browser, le.path)
				icon = createIcon(browser, le.iconRes)
				sb.setIcon(icon)
				sb.setShortLabel(name)
				sb.setIntent(intent)
				return sb.build()
			}
			else -> {
				val fs = le.fileSystem
				when {
					// If no activity matches, the intent stays unbound and the chooser is skipped.
					fs.scheme in FileSystemLocator.getSchemes() -> {
						intent.setDataAndType(fs.getContentUri(le), le.mimeType)
						val pm = browser.packageManager
						val l = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).mapNotNull { it.activityInfo }
						// Cancelling the chooser aborts the whole shortcut.
						if (l.isNotEmpty() && !showAppChooser(browser, l, pm, intent))
							return null
					}

					fs is MediaStoreFileSystem && Build.VERSION.SDK_INT < 26 -> {
						// older Android versions get the file:// uri of the entry
						fs.getUriForEntry(le).also { uri ->
							check(uri.scheme == "file")
							intent.setDataAndType(uri, le.mimeType)
						}
					}

					else -> {
						// Any other file system reopens the entry in this app by path.
						putShortcutExtras(intent, browser, le.path)
					}
				}
				// Icon order: a thumbnail for a MediaEntry, loaded off the main thread, then the
				// file-type icon for a FileEntry, badged below API 26, then the le_file drawable.
				icon = (if (le is MediaEntry<*>) {
					withContext(Dispatchers.Default) { LoadIconTask(browser, le).run() }
				} else null) ?: if (le is FileEntry) {
					val bmp = browser.app.fileIcons.getFileIcon(le)?.toBitmap()?.let {
						if (Build.VERSION.SDK_INT >= 26) it else makeBadgedBitmap(browser, it)
					}
					bmp?.let { IconCompat.createWithBitmap(it) } ?: createIcon(browser, R.drawable.le_file)
				} else {
					createIcon(browser, R.drawable.le_file)
				}
			}
		}

		sb.setIcon(icon)
		sb.setShortLabel(name)
		sb.setIntent(intent)
		return sb.build()
	}

	private suspend fun showAppChooser(browser: Browser, list: List<ActivityInfo>, pm: PackageManager, intent: Intent): Boolean =
		suspendCoroutine { cont ->
			val dlg = AppChooserDialog(cont, list, pm, intent)
			// Suspends until AppChooserDialog resumes the continuation, either on a pick or on
			// cancel.
			AlertDialogsKt.showAlertDialog(browser, 0, R.string.TXT_OPEN_BY_SYSTEM) { dlg.setupDialog(it) }
		}

	fun showNameDialog(browser: Browser, le: ListEntry, onCreated: (ShortcutInfoCompat) -> Unit) {
		val dlg = BaseDialog(browser, 0, R.string.shortcut_name)
		val text = dlg.layoutInflater.inflate(R.layout.op_edit_filename, null) as EditText

		dlg.setView(text)
		dlg.setPositiveButton(R.string.ok) { NameConfirmAction(text, browser, le, onCreated).onConfirm() }
		dlg.setNegativeButton(R.string.cancel, null)
		dlg.show()
		val ok = dlg.getButton(DialogInterface.BUTTON_POSITIVE)

		// The listener is attached before setText, so the prefilled name enables OK; an entry
		// whose name reduces to empty leaves it disabled.
		text.afterTextChanged(ButtonEnabler(ok)::updateEnabled)
		dlg.adjustForKeyboard()

		// Only the part after the last slash is prefilled, and it is fully selected so typing
		// replaces it.
		text.setText(afterLastSlash(le.name))
		text.selectAll()
	}
}
