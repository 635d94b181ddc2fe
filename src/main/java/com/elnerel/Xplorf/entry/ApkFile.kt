package com.elnerel.Xplorf.entry

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import java.io.IOException

/**
 * An APK file, or an installed app's package; its label, version and split parts come from the
 * package manager. flags 2 marks an installed app.
 */
class ApkFile(fs: BaseFileSystem, val packageInfo: PackageInfo, pm: PackageManager, path: String, val flags: Int) :
	PackageEntryBase(fs) {

	/**
	 * Reads the package of the APK file at path; throws when the file is not an APK.
	 */
	@Throws(IOException::class)
	constructor(fs: BaseFileSystem, app: App, path: String, flags: Int) :
		this(fs, app.packageManager.getPackageArchiveInfo(path, 0)?.also {
			it.applicationInfo?.sourceDir = path
			it.applicationInfo?.publicSourceDir = path
		} ?: throw IOException("Not an APK: $path"), app.packageManager, path, flags)

	val applicationInfo: ApplicationInfo get() = packageInfo.applicationInfo!!

	/** The app's private APK path when it differs from the public one. */
	var sourceDir: String? = null

	private val label: String = applicationInfo.loadLabel(pm).toString()

	init {
		setPath(path)
		setMimeType("application/vnd.android.package-archive")
	}

	override val packageName: String get() = packageInfo.packageName

	override val versionName: String? get() = packageInfo.versionName

	@Suppress("DEPRECATION")
	val versionCode: Int get() = packageInfo.versionCode

	val isSystem: Boolean get() = applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0

	/** True for installed apps made of a base APK and split APKs. */
	fun hasSplits(): Boolean = !applicationInfo.splitPublicSourceDirs.isNullOrEmpty()

	fun hasSplitApks(): Boolean = hasSplits()

	/** Installed apps show their label instead of the file name. */
	override fun getStyledLabel(): CharSequence = if (flags == 2) label else super.getStyledLabel()

	override val displayName: String get() = if (flags == 2) label else name
}
