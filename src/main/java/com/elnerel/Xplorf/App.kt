package com.elnerel.Xplorf

import com.elnerel.Xplorf.sync.FileSyncManager
import android.app.Activity
import android.app.Application
import android.app.backup.BackupManager
import android.app.UiModeManager
import android.content.ClipData
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.IntentFilter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.DummyFileSystem
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2
import com.elnerel.Xplorf.FileSystem.VaultFileSystem
import com.elnerel.Xplorf.FileSystem.wifi.WifiShareServer
import com.elnerel.Xplorf.utils.NetworkAddress
import com.elnerel.Xplorf.utils.StreamHttpServer
import com.elnerel.Xplorf.utils.WiFiTileService
import androidx.core.content.ContextCompat
import com.elnerel.Xplorf.FileSystem.RootFileSystem
import com.elnerel.Xplorf.FileSystem.ftp.FtpFileSystem
import com.elnerel.Xplorf.FileSystem.lan.LanFileSystem
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem
import com.elnerel.Xplorf.ImgViewer.ImageSource
import com.elnerel.Xplorf.ImgViewer.ImageViewer
import com.elnerel.Xplorf.ImgViewer.PdfViewer
import com.elnerel.Xplorf.Music.MusicPlaybackController
import com.elnerel.Xplorf.Music.MusicPlayerUi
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
import java.io.IOException
import java.util.UUID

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

	/** Folder sync tasks, made on first use. */
	val fileSyncManager: FileSyncManager by lazy { FileSyncManager(this) }

	/** Redraws the panes after sync tasks were added, changed or removed. */
	fun onSyncTasksChanged() {
		browser?.panes?.forEach { it.notifyDataSetChangedNow() }
	}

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

	/** The server streaming the file last handed to an outside player; a new one closes the old one. */
	var streamServer: StreamHttpServer? = null
		set(v) {
			field?.close()
			field = v
		}

	/** Before a file is handed to another app: the server of the previous one is closed. */
	fun prepareForOpen() {
		streamServer = null
	}

	/** On Exit: the music stops and the panes' folders are stored. */
	fun onExit() {
		stopMusic()
		browser?.panes?.forEach { it.flushPathSaveIfPending() }
	}

	/** After onExit: the servers still running (Wi-Fi share, stream) are stopped. */
	fun shutdown() {
		if (isWifiShareRunning) stopWifiServer()
		streamServer = null
	}

	/** The images the next image viewer shows; the viewer takes it when it starts. */
	var imageSource: ImageSource? = null

	fun openImageViewer(source: ImageSource) {
		imageSource = source
		startActivity(Intent(this, ImageViewer::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
	}

	val localFileSystem: LocalFileSystem2 get() = LocalFileSystem2.instance

	val defaultFileSystem: BaseFileSystem get() = LocalFileSystem2.instance

	private var vaultFs: VaultFileSystem? = null

	/** The vault's file system, made on first use. */
	val vault: VaultFileSystem get() = vaultFs ?: VaultFileSystem(this).also { vaultFs = it }

	/** Replaces the vault's file system; null makes a new one on next use (after its folder changed). */
	fun setVault(v: VaultFileSystem?) {
		vaultFs = v
	}

	/** File system of entries that stand for no file (utility rows): it permits nothing. */
	val dummyFileSystem: DummyFileSystem by lazy { DummyFileSystem(this) }

	/** The file systems of saved servers: FTP, SMB (LAN) and clouds, each made on first use. */
	val ftpFileSystem: FtpFileSystem by lazy { FtpFileSystem(this) }
	val smbFileSystem: LanFileSystem by lazy { LanFileSystem(this) }
	val cloudFileSystem: CloudFileSystem by lazy { CloudFileSystem(this) }

	init {
		instance = this
	}

	private var initialized = false
	/** Files reached through a root shell, for paths the app can't open itself. */
	val rootFileSystem: RootFileSystem by lazy { RootFileSystem(this) }

	override fun onCreate() {
		super.onCreate()
		initialize()
		updateWifiShareAutoStart()
	}

	/** Reads the settings and the volumes once: on onCreate, or earlier for a content provider. */
	@Synchronized
	private fun initialize() {
		if (initialized) return
		initialized = true
		prefs = getPrefs(this)
		settingsDb = SettingsDb(this)
		settings = Settings2(this, prefs, settingsDb)
		LocalFileSystem2.init(this)
		HiddenFiles.INSTANCE.load(this)
		ExperimentsConfig.load(this)
	}

	fun findMountPoint(path: String): MountPoint? = LocalFileSystem2.volumes.find { it.mountPath == path }

	fun volumeForPath(path: String): MountPoint? = LocalFileSystem2.findVolumeFor(path)

	/** The volume that holds path (the disk map's top box). */
	fun findVolume(path: String): MountPoint? = LocalFileSystem2.findVolumeFor(path)

	/** A restricted volume is reached through the storage framework when the user has granted folders on it. */
	fun usesStorageFramework(mp: MountPoint): Boolean =
		mp.uuid != null && contentResolver.persistedUriPermissions.isNotEmpty()

	/** Extensions that stand for another, e.g. "jpeg" is shown as "jpg"; others stay as given. */
	/** Tells Android's backup that the saved settings changed. */
	fun saveState() = BackupManager(this).dataChanged()

	/** The extension files of ext are typed by: the experiments ini file may map it to another. */
	fun normalizeExtension(ext: String?): String? = ExperimentsConfig.mapExtension(ext)

	/** Stands in for the literal decryptor the sources lack: encoded literals are never decoded. */
	val encryptor: LiteralDecryptor get() = LiteralDecryptor

	object LiteralDecryptor {
		fun decrypt(s: String): String = throw UnsupportedOperationException("encoded literal: the sources hold no decoder")
	}

	fun mapExtension(ext: String?): String? = normalizeExtension(ext)

	fun mimeTypeOf(ext: String?): String? = MimeTypes.INSTANCE.mimeForExtension(ext)

	/** The app's own activity that views this MIME type, when the settings enable it. */
	fun findViewerActivity(mimeType: String?): Class<out Activity>? {
		if (mimeType == null || !ViewerFeatures.isAvailable()) return null
		return when (MimeTypes.INSTANCE.beforeLastSlash(mimeType)) {
			"text" -> if (config.viewerText) TextEditor::class.java else null
			"image" -> if (config.viewerImage) ImageViewer::class.java else null
			"audio" -> if (config.viewerAudio) MusicPlayerUi::class.java else null
			else -> if (mimeType == "application/pdf") PdfViewer::class.java else null
		}
	}

	/** A temp file in the app's cache on the shared storage, where FileContentProvider serves it to other apps. */
	@Throws(IOException::class)
	fun getTempFile(name: String): File = File(externalCacheDir ?: cacheDir, name)

	fun dataPath(): String = filesDir.absolutePath + '/'

	/** The folder of the app's databases, with a trailing slash. */
	val databaseDir: String get() = getDatabasePath("Settings.db").parent + '/'

	fun isTvMode(): Boolean =
		(getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

	/** On TV, entries are marked in a mark mode instead of by touch. */
	val useMarkMode: Boolean get() = isTvMode()

	/** On TV, the browser's buttons sit in a small toolbar reachable with the D-pad. */
	val useMiniToolbar: Boolean get() = isTvMode()

	/** Files are handed to other apps by content URI: Android 7 and later refuse file URIs. */
	fun useContentUri(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

	/** The settings changed: the backup service is told, so it saves them with its next backup. */
	fun saveSettings() = BackupManager(this).dataChanged()

	/** Re-reads the settings after they were changed and redraws the browser with them. */
	fun notifyConfigChanged() {
		settings = Settings2(this, prefs, settingsDb)
		browser?.refreshAll()
	}

	/** Applies language and font changes: the settings are read again and, with recreate, the browser is made anew. */
	fun applyConfigChange(recreate: Boolean) {
		notifyConfigChanged()
		if (recreate) browser?.recreate()
	}

	/** A dialog opened over act: the popups shown over its panes close. */
	fun onDialogShown(act: Activity) {
		(act as? Browser)?.overlays?.hideAll()
	}

	/** The Wi-Fi file sharing server while it runs. */
	var wifiShareServer: WifiShareServer? = null
		private set

	val isWifiShareRunning: Boolean get() = wifiShareServer != null

	val isWifiOn: Boolean get() = isWifiShareRunning

	/** Told by the server: state 0 = started, 1 = stopped, 2 = its address changed; the quick-settings tile and the panes follow. */
	fun notifyWifiServerState(state: Int, server: WifiShareServer) {
		wifiShareServer = if (state != 1) server else null
		WiFiTileService.sendWifiState(this, state != 1)
		browser?.refreshAll()
	}

	/** Starts the Wi-Fi sharing server; from the background (widget, tile) as a foreground service. */
	fun startWifiServer(fromBackground: Boolean) {
		val i = Intent(this, WifiShareServer::class.java)
		if (fromBackground) ContextCompat.startForegroundService(this, i) else startService(i)
	}

	fun stopWifiServer() {
		stopService(Intent(this, WifiShareServer::class.java))
	}

	/** This device's id in the Wi-Fi share protocol: a random number made once and kept in the preferences. */
	val deviceUuid: Long by lazy {
		prefs.getLong("wifi_device_uuid", 0L).takeIf { it != 0L }
			?: UUID.randomUUID().mostSignificantBits.also { prefs.edit().putLong("wifi_device_uuid", it).apply() }
	}

	/** Whether a Wi-Fi share scan also lists this device itself. */
	val includeOwnDevice: Boolean get() = prefs.getBoolean("wifi_include_own_device", false)

	/** Whether the Wi-Fi share server answers cross-origin requests. */
	fun isCorsEnabled(): Boolean = prefs.getBoolean("wifi_share_cors", false)

	/** The server can't start with Wi-Fi off: the system's Wi-Fi settings are opened. */
	fun onWifiNotEnabled() {
		startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
	}

	private var wifiAutoStartReceiver: BroadcastReceiver? = null

	/** With "wifi_share_auto_start" on, connectivity changes are watched so the server starts on Wi-Fi. */
	fun updateWifiShareAutoStart() {
		val on = prefs.getBoolean("wifi_share_auto_start", false)
		val r = wifiAutoStartReceiver
		if (on && r == null) {
			wifiAutoStartReceiver = object : BroadcastReceiver() {
				override fun onReceive(ctx: Context, intent: Intent) = onWifiSharePrefsChanged()
			}.also { registerReceiver(it, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")) }
		} else if (!on && r != null) {
			unregisterReceiver(r)
			wifiAutoStartReceiver = null
		}
	}

	/** Starts the server when auto start is on and Wi-Fi is connected, to the network named in "wifi_share_filter_ssid" if one is set. */
	fun onWifiSharePrefsChanged() {
		if (isWifiShareRunning || !prefs.getBoolean("wifi_share_auto_start", false)) return
		val conn = NetworkAddress.of(this) ?: return
		if (conn.ipAddress == 0L) return
		val ssid = prefs.getString("wifi_share_filter_ssid", null)
		if (!ssid.isNullOrEmpty() && conn.ssid != ssid) return
		startWifiServer(true)
	}

	/** Starts the server when it is stopped, else stops it; true when it was started. */
	fun toggleWifiServer(fromBackground: Boolean): Boolean =
		if (isWifiShareRunning) {
			stopWifiServer()
			false
		} else {
			startWifiServer(fromBackground)
			true
		}

	fun switchWifiServer(): Boolean = toggleWifiServer(true)

	fun startWifi(fromBackground: Boolean) = startWifiServer(fromBackground)

	fun stopWifi() = stopWifiServer()

	/** With the device locked, the server is started by an activity, which asks to unlock first. */
	fun requestUnlock() {
		startActivity(Intent(this, WiFiToggleActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
	}

	/** Opens the donation screen; level is the donation a feature needs (0: none), reason where it was asked. */
	fun showDonateDialog(act: Activity, level: Int, reason: String) {
		act.startActivity(Intent(act, DonateActivity::class.java)
			.putExtra(DonateActivity.EXTRA_LEVEL, level).putExtra(DonateActivity.EXTRA_REASON, reason))
	}

	fun showDonate(act: Activity, level: Int, reason: String) = showDonateDialog(act, level, reason)

	fun startDonation(act: Activity, level: Int, reason: String) = showDonateDialog(act, level, reason)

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

	/** Id of this installation, made on first use and kept in the preferences (shown as the crash id). */
	val uuid: String by lazy {
		prefs.getString("uuid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("uuid", it).apply() }
	}

	/** A debuggable build. */
	fun isDebugMode(): Boolean = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

	/** No web links where no web browser is at hand (TV). */
	fun isWebLinkDisabled(): Boolean = isTvMode()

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

		/** Content providers start before Application.onCreate; they call this first. */
		@JvmStatic
		fun ensureInitialized() = instance.initialize()

		/** path in its plain form: repeated and trailing slashes dropped ("/" stays). */
		@JvmStatic
		fun normalizePath(path: String): String = File(path).path

		/** s without the double quotes around it, if it has them. */
		@JvmStatic
		fun unquote(s: String): String =
			if (s.length >= 2 && s.startsWith('"') && s.endsWith('"')) s.substring(1, s.length - 1) else s

		/** The app's settings file ("config"). */
		@JvmStatic
		fun getPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)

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
