package com.elnerel.Xplorf.entry

import com.elnerel.Xplorf.FileSystem.BaseFileSystem

/**
 * A file that is an Android package: an APK here, or an app listed by another device.
 */
abstract class PackageEntryBase(fs: BaseFileSystem, private val order: Int = 0) : FileEntry(fs) {
	abstract val packageName: String?

	abstract val versionName: String?

	override val sortIndex: Int get() = order

	/** Whether the package is installed on this device. */
	open fun isSelectable2(): Boolean = false

	override fun isApk(): Boolean = true
}
