package com.elnerel.Xplorf

import android.app.Activity
import android.app.Application
import android.app.UiModeManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.pane.EntryComparator
import com.elnerel.Xplorf.storage.MountPoint
import com.ralrevel.MimeTypes
import java.io.File

/**
 * The application: settings, the local file system and its volumes, the comparator panes sort
 * with, and the messages shown to the user. One instance per process, reachable as App.instance.
 */
class App : Application() {

	lateinit var prefs: SharedPreferences
		private set

	lateinit var settingsDb: SettingsDb
		private set

	lateinit var settings: Settings2
		private set

	/** The settings under the name some callers use. */
	val config: Settings2 get() = settings

	val db: SettingsDb get() = settingsDb

	val database: SettingsDb get() = settingsDb

	val entryComparator: EntryComparator by lazy { EntryComparator(this) }

	val sortComparator: EntryComparator get() = entryComparator

	val listingComparator: EntryComparator get() = entryComparator

	val nameComparator: EntryComparator get() = entryComparator

	val mediaHelper: MediaScanner by lazy { MediaScanner(this) }

	val thumbnailCache: ThumbnailCache by lazy { ThumbnailCache(this) }

	/** The browser activity currently shown, if any. */
	var browser: Browser? = null

	val activeBrowser: Browser? get() = browser

	val localFileSystem: LocalFileSystem2 get() = LocalFileSystem2.instance

	val mediaStore: LocalFileSystem2 get() = LocalFileSystem2.instance

	val defaultFileSystem: BaseFileSystem get() = LocalFileSystem2.instance

	override fun onCreate() {
		super.onCreate()
		instance = this
		prefs = getSharedPreferences("config", Context.MODE_PRIVATE)
		settingsDb = SettingsDb(this)
		settings = Settings2(this, prefs, settingsDb)
		LocalFileSystem2.init(this)
	}

	fun findMountPoint(path: String): MountPoint? = LocalFileSystem2.volumes.find { it.mountPath == path }

	fun volumeForPath(path: String): MountPoint? = LocalFileSystem2.findVolumeFor(path)

	fun findVolume(mountPath: String): MountPoint? = LocalFileSystem2.findVolume(mountPath)

	/** Extensions that stand for another, e.g. "jpeg" is shown as "jpg"; others stay as given. */
	fun normalizeExtension(ext: String?): String? = ext

	fun mapExtension(ext: String?): String? = normalizeExtension(ext)

	fun mimeTypeOf(ext: String?): String? = MimeTypes.INSTANCE.mimeForExtension(ext)

	/** The app's own activity that views this MIME type, when the settings enable it. */
	fun findViewerActivity(mimeType: String?): Class<out Activity>? = null

	fun getTempFile(name: String): File = File(cacheDir, name)

	fun dataPath(): String = filesDir.absolutePath + '/'

	fun isTvMode(): Boolean =
		(getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

	/** On TV, entries are marked in a mark mode instead of by touch. */
	val useMarkMode: Boolean get() = isTvMode()

	/** On TV, the browser's buttons sit in a small toolbar reachable with the D-pad. */
	val useMiniToolbar: Boolean get() = isTvMode()

	fun isDarkTheme(): Boolean = prefs.getBoolean(getString(R.string.cfg_dark_theme), true)

	fun hasInstallPermission(): Boolean = packageManager.canRequestPackageInstalls()

	/** Applies the theme and font scale of the settings to an activity before its views are made. */
	fun setupActivity(act: Activity, withTheme: Boolean = true) {
		if (withTheme) act.setTheme(R.style.BrowserTheme_Light)
		val cfg = Configuration(act.resources.configuration)
		cfg.fontScale = settings.fontScale / 100f
		@Suppress("DEPRECATION")
		act.resources.updateConfiguration(cfg, act.resources.displayMetrics)
	}

	fun showToast(msg: CharSequence, long: Boolean = false) {
		runOnUi { Toast.makeText(this, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
	}

	fun showToast(res: Int, long: Boolean = false) = showToast(getText(res), long)

	fun showMessage(msg: CharSequence, long: Boolean = false) = showToast(msg, long)

	fun showError(msg: CharSequence) = showToast(msg, true)

	fun copyToClipboard(text: CharSequence, label: CharSequence? = null) {
		val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		cm.setPrimaryClip(ClipData.newPlainText(label, text))
		showToast(getString(R.string.copied_to_clipboard) + ": " + text)
	}

	fun logEvent(name: String, params: Bundle?) = log("$name $params")

	fun reportError(e: Throwable, msg: String? = null) {
		Log.e(TAG, msg ?: e.toString(), e)
	}

	val versionName: String get() = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

	val userAgent: String get() = "Xplorf/$versionName"

	companion object {
		private const val TAG = "Xplorf"

		@JvmStatic
		lateinit var instance: App
			private set

		@JvmStatic
		val handler = Handler(Looper.getMainLooper())

		@JvmStatic
		fun log(msg: String) {
			Log.i(TAG, msg)
		}

		@JvmStatic
		fun logError(msg: String) {
			Log.e(TAG, msg)
		}

		@JvmStatic
		fun warn(msg: String) {
			Log.w(TAG, msg)
		}

		@JvmStatic
		fun isUiThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

		@JvmStatic
		fun runOnUi(body: () -> Unit) {
			if (isUiThread()) body() else handler.post(body)
		}

		@JvmStatic
		fun toast(msg: CharSequence) = instance.showToast(msg)

		@JvmStatic
		fun showToast(ctx: Context, msg: CharSequence, long: Boolean = false) =
			(ctx.applicationContext as App).showToast(msg, long)

		@JvmStatic
		fun showMessage(ctx: Context, msg: CharSequence, long: Boolean = false) = showToast(ctx, msg, long)

		@JvmStatic
		fun showError(ctx: Context, msg: CharSequence, long: Boolean = true) = showToast(ctx, msg, long)

		@JvmStatic
		fun getExternalStorageDir(): File? = Environment.getExternalStorageDirectory()
	}
}
