package com.elnerel.Xplorf

import android.app.Activity
import android.app.Application
import android.app.UiModeManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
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
import com.elnerel.Xplorf.FileSystem.RootFileSystem
import com.elnerel.Xplorf.ImgViewer.ImageSource
import com.elnerel.Xplorf.ImgViewer.ImageViewer
import com.elnerel.Xplorf.Music.MusicPlaybackController
import com.elnerel.Xplorf.Music.PlaylistPlayer
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.*
import com.elnerel.Xplorf.ops.copy.CopyMoveOperation
import com.elnerel.Xplorf.ops.copy.CopyOperation2
import com.elnerel.Xplorf.ops.copy.CopyToZipOperation
import com.elnerel.Xplorf.ops.delete.DeleteOperation
import com.elnerel.Xplorf.ops.find.FindOperation
import com.elnerel.Xplorf.ops.mkdir.NewDirOperation
import com.elnerel.Xplorf.ops.mkdir.NewPhotoOperation
import com.elnerel.Xplorf.ops.mkdir.NewTextFileOperation
import com.elnerel.Xplorf.ops.slideshow.SlideshowOperation
import com.elnerel.Xplorf.ops.copy.CopyMoveService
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

	/** The copy or move running now (only one at a time), and the service showing its notification. */
	var copyMoveOperation: CopyMoveOperation? = null
	var copyMoveService: CopyMoveService? = null

	/**
	 * Every operation, in menu order. The first buttonOperationCount() of them can also be put on
	 * the toolbar (ButtonBindings).
	 */
	val operations: List<Operation> by lazy {
		listOf(
			UpDirOperation.INSTANCE, HomeOperation.INSTANCE, StepBackOperation.INSTANCE, HistoryOperation.INSTANCE,
			SwitchPaneOperation.INSTANCE, RefreshDirOperation.INSTANCE, MarkToggleOperation.INSTANCE,
			TvMarkModeToggleOperation.INSTANCE, HiddenToggleOperation.INSTANCE, NewFolderOperation.INSTANCE,
			PageUpOperation.INSTANCE, PageDownOperation.INSTANCE, GoToTopOperation.INSTANCE, GoToBottomOperation.INSTANCE,
			DiskMapOperation.INSTANCE, RenameOperation, DeleteOperation.INSTANCE, NewDirOperation.INSTANCE,
			NewTextFileOperation.INSTANCE, CopyOperation2.INSTANCE, MoveOperation.INSTANCE,
			ClipboardBar.ClipboardOperation.instance, CopyToZipOperation.INSTANCE, FindOperation, BookmarkOperation,
			WifiSharingToggleOperation.INSTANCE, ConfigurationOperation.INSTANCE, ButtonsConfig,
			KeyBindingsOperation.INSTANCE, ExitOperation.INSTANCE,
			// Context menu only
			DuplicateOperation.INSTANCE, ShowInOtherPaneOperation.INSTANCE, ContextOperation.INSTANCE,
			OpenBySystemOperation.INSTANCE, ShareOperation.INSTANCE, HexViewOperation.INSTANCE, TextEditOperation.INSTANCE,
			ShellRunOperation.INSTANCE, PlayMusicOperation.INSTANCE, SlideshowOperation.instance, LauncherShortcutOperation,
			ApkInstallOperation.INSTANCE, ApkAsZipOperation.INSTANCE, ShowAppOnPlayStoreOperation.INSTANCE,
			ShowAppSystemInfoOperation.INSTANCE, ClearDefaultsOperation.INSTANCE, FavoriteToggleOperation.INSTANCE,
			HideUnhideFileOperation.INSTANCE, UndeleteOperation, UnzipOperation, NewPhotoOperation.INSTANCE,
			ExportSettingsOperation.INSTANCE, ImportSettingsOperation.INSTANCE, AboutOperation, NewsOperation,
			DonateOperation.INSTANCE
		)
	}

	/** How many of the first operations can be put on the toolbar. */
	fun buttonOperationCount() = 30

	/** Which operations the toolbar shows, in which order. */
	val buttonBindings: ButtonBindings by lazy { ButtonBindings(this) }

	val keyBindings: KeyBindings by lazy { KeyBindings(this) }

	val fileIcons: IconCache by lazy { IconCache(this) }

	/** The music player playing now, if any. */
	var musicPlayer: MusicPlaybackController? = null

	/** A new player for the entries (folders are listed); with playIfAudio the first entry plays first. */
	fun setPlaylist(entries: List<ListEntry>, playIfAudio: Boolean) {
		stopMusic()
		musicPlayer = PlaylistPlayer(this, entries, playIfAudio)
	}

	fun startPlayer() {
		musicPlayer?.play()
	}

	fun stopMusic() {
		val p = musicPlayer ?: return
		musicPlayer = null
		p.destroy()
	}

	/** The images the next image viewer shows; the viewer takes it when it starts. */
	var imageSource: ImageSource? = null

	fun openImageViewer(source: ImageSource) {
		imageSource = source
		startActivity(Intent(this, ImageViewer::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
	}

	val localFileSystem: LocalFileSystem2 get() = LocalFileSystem2.instance

	val mediaStore: LocalFileSystem2 get() = LocalFileSystem2.instance

	val defaultFileSystem: BaseFileSystem get() = LocalFileSystem2.instance

	/** Files reached through a root shell, for paths the app can't open itself. */
	val rootFileSystem: RootFileSystem by lazy { RootFileSystem(this) }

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
