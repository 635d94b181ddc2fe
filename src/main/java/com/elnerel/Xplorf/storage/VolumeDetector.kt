/*
 * Builds the list of storage volumes the app can show, entirely inside the constructor. It first
 * asks StorageManager, using a different reader for each API level. If that fails, it falls back
 * to parsing vold.fstab and scanning the first directory of the external storage path; otherwise
 * it adds FAT/fuse entries from the mount table. Each step checks isKnown against the shared
 * volumes list to skip duplicates. It then adds /sdcard if missing, fixes paths from the app's
 * external files dirs, appends the root mount and updates sizes.
 */
package com.elnerel.Xplorf.storage

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import com.selrevan.util.afterLastSlash
import com.selrevan.util.messageOrClassName
import com.selrevan.util.getParentPath
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.StorageFrameworkFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.utils.MountEntry
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

class VolumeDetector(private val app: App, private val logger: ((String) -> Unit)?) {

	/**
	 * Order is kept: addSdcard inserts at index 0 and RootMount is always appended last, after
	 * every isKnown and findMount pass.
	 */
	private val volumes = ArrayList<MountPoint>()

	init {

		logLazy { "Reading volumes" }

		logLazy { "API: ${Build.VERSION.SDK_INT}, device: ${Build.DEVICE}, app version: ${app.versionName}" }

		var results = false

		logLazy { "Get from StorageManager" }
		val volumeManager = app.getSystemService(Context.STORAGE_SERVICE) as StorageManager
		// On API 24 and later the readers always return true, so the fstab and mnt-dir fallback
		// only runs below API 24.
		if (Build.VERSION.SDK_INT >= 30)
			results = readStorageVolumes30(volumeManager)
		else if (Build.VERSION.SDK_INT >= 24)
			results = readStorageVolumes24(volumeManager)
		else
			results = readVolumeList(volumeManager)

		// results is false only when readVolumeList hits an exception or getVolumeList returns
		// null; an empty array counts as success.
		if (!results) {
			readFstab()
			scanMntDirs()
		} else {
			readMounts()
		}

		val dirs = app.getExternalFilesDirs(null)
		// Skipped when sdcardPath is null, for example after its canonicalPath lookup threw.
		if (sdcardPath != null && !isKnown(sdcardPath)) addSdcard()

		for (dir in dirs) {
			if (dir == null) continue
			val dirName = dir.absolutePath
			// The mount that findMount picks for each external files dir gets that dir passed to
			// setPath; null entries from getExternalFilesDirs are skipped.
			MountPoint.Companion.findMount(dirName, volumes)?.setPath(dirName)
		}

		volumes.add(MountPoint.RootMount())

		// Every volume gets updateSizes, but only mounted, restricted, non-root ones are
		// initialised for the storage framework, and only when the app uses it for that mount.
		for (m in volumes) {
			if (!m.isRoot && m.isRestricted && m.isMounted)
				if (app.usesStorageFramework(m)) StorageFrameworkFileSystem.initVolume(app, m)
			m.updateSizes(logger)
		}

		volumes.trimToSize()

		logLazy { "-- done" }
	}

	private fun addSdcard() {
		logMessage("Adding /sdcard")
		// Falls back to the literal "/sdcard" when no external storage dir is available.
		val path = App.getExternalStorageDir()?.absolutePath ?: "/sdcard"
		val mp = MountPoint(path, "sdcard", R.drawable.le_device, true, null)
		val state = Environment.getExternalStorageState()
		// Read-only media still counts as mounted.
		mp.isMounted = state == Environment.MEDIA_MOUNTED || state == Environment.MEDIA_MOUNTED_READ_ONLY
		volumes.add(0, mp)
	}

	/**
	 * A name matches a known mount by exact path, by that mount's canonical path, or as a FAT
	 * serial seen under both roots: "/mnt/media_rw/1A2B-3C4D" matches a known
	 * "/storage/1A2B-3C4D". An IOException from canonicalPath is only logged, and the FAT check
	 * still runs.
	 */
	private fun isKnown(fileName: String): Boolean {
		var i = volumes.size
		while (i-- > 0) {
			val mountPath = volumes[i].mountPath
			if (mountPath == fileName) return true
			try {
				if (File(mountPath).canonicalPath == fileName) return true
			} catch (e: IOException) {
				e.printStackTrace()
				logMessage(e.messageOrClassName)
			}
			if (getParentPath(fileName) == "/mnt/media_rw" && getParentPath(mountPath) == "/storage") {
				val uuid = afterLastSlash(fileName)
				if (uuid == afterLastSlash(mountPath) && isFatUuid(uuid)) return true
			}
		}
		return false
	}

	private fun logMessage(s: String) {
		logLazy { s }
	}

	/**
	 * Being inline, the message lambda is only built and run when a logger is set.
	 */
	private inline fun logLazy(message: () -> String) {
		logger?.invoke(message())
	}

	/**
	 * Reads lines like "dev_mount sdcard /mnt/sdcard:extra auto ..." and takes the second token as
	 * label ("sdcard") and the third, cut at ':', as mount path ("/mnt/sdcard").
	 */
	private fun readFstab() {
		try {
			logMessage("Read from fstab")

			val fstab = File("/etc/vold.fstab")

			if (!fstab.exists()) {
				logMessage("fstab file doesn't exist")
				return
			}

			val br = BufferedReader(FileReader(fstab))
			while (true) {
				val line = br.readLine() ?: break
				// Index 9 is the character right after "dev_mount", so "dev_mountx" lines are
				// rejected.
				if (!line.startsWith("dev_mount") || !line[9].isWhitespace()) continue
				var x = 10
				while (x < line.length && line[x].isWhitespace()) x++
				var y = x
				while (y < line.length && !line[y].isWhitespace()) y++
				if (y == line.length) continue
				val label = line.substring(x, y)
				x = y
				while (x < line.length && line[x].isWhitespace()) x++
				y = x + 1
				while (y < line.length && !line[y].isWhitespace()) y++
				var mountPath = line.substring(x, y)
				y = mountPath.indexOf(':')
				if (y != -1) mountPath = mountPath.substring(0, y)
				val e = MountPoint(mountPath, label, R.drawable.le_sdcard, false, null)
				// Entries are marked mounted only if the path exists on disk.
				if (!isKnown(e.mountPath) && e.label.isNotEmpty() && e.mountPath.isNotEmpty()) {
					e.isMounted = File(e.mountPath).exists()
					logLazy { "${e.mountPath}: ${if (e.isMounted)  "mounted" else "unmounted" }" }
					volumes.add(e)
				}
			}
			br.close()
		} catch (e: IOException) {
			// Ignore
		}
	}

	private fun readMounts() {
		logMessage("Read from mounts")

		for (mount in MountEntry.readMounts()) {
			logLazy { "Mount point: $mount" }
			val fsType = mount.fsType
			// Only vfat, fuse and sdfat mounts under the three storage roots are considered.
			if (fsType != "vfat" && fsType != "fuse" && fsType != "sdfat") continue

			val mountPoint = mount.dir
			if (!mountPoint.startsWith("/storage/") &&
				!mountPoint.startsWith("/mnt/media_rw/") &&
				!mountPoint.startsWith("/var/run/arc/media/")
			) continue

			val file = File(mountPoint)
			val canonPath = file.canonicalPath
			// Dedupes by canonical path, so a symlinked alias of a known volume is dropped.
			if (isKnown(canonPath)) {
				logMessage(" ignoring duplicate")
				continue
			} else if (!file.exists()) {
				// A mount the app cannot see but whose last segment is a FAT serial becomes a
				// document-tree USB mount. It is assumed mounted and is still skipped for the
				// plain add.
				val uuid = afterLastSlash(mountPoint)
				if (isFatUuid(uuid)) {
					logMessage("Add USB storage with uuid $uuid")
					val usb = MountPoint.DocumentTreeMount(app, mountPoint, uuid, R.drawable.le_usb, uuid)
					usb.isMounted = true
					volumes.add(usb)
				}
				logMessage(" file doesn't exist")
				continue
			} else if (!file.isDirectory) {
				logMessage(" is not dir")
				continue
			} else if (file.name == "obb") {
				logMessage(" ignore obb")
				continue
			} else if (canonPath == "/storage/emulated/legacy" && isKnown("/storage/emulated/0")) {
				// The legacy emulated view is dropped when StatFs reports the same available
				// blocks and block size as /storage/emulated/0, as both then describe the same
				// storage.
				val stat = StatFs(canonPath)
				val stat2 = StatFs("/storage/emulated/0")
				if (stat.availableBlocksLong == stat2.availableBlocksLong &&
					stat.blockSizeLong == stat2.blockSizeLong &&
					stat.availableBlocksLong == stat2.availableBlocksLong
				) {
					logMessage(" ignoring emulated")
					continue
				}
			}

			val list = file.list()
			// A null listing (unreadable) and an empty directory are treated the same way.
			if (list == null || list.isEmpty()) {
				logMessage(" no files inside")
				continue
			}
			logLazy { "Adding: $canonPath" }
			val m = MountPoint(canonPath, null, R.drawable.le_sdcard, false, null)
			m.isMounted = true
			volumes.add(m)
		}
	}

	private fun scanMntDirs() {
		try {
			val path = App.getExternalStorageDir()?.path ?: return

			// Keeps the first path segment with its slash: "/storage/emulated/0" gives index 8, i
			// = 9, mp = "/storage/".
			var i = path.indexOf('/', 1) + 1
			val mp = path.substring(0, i)

			logLazy { "Get from $mp" }
			val listFiles = File(mp).listFiles() ?: return

			for (f in listFiles) {
				// Plain files and the sdcard directory are skipped; the latter is left to
				// addSdcard.
				if (!f.isDirectory || f.name == "sdcard") continue

				val canonicalFileName = f.canonicalPath
				if (isKnown(canonicalFileName)) continue

				val m = MountPoint(canonicalFileName, null, R.drawable.le_device, false, null)
				m.isMounted = f.exists() && f.canRead()
				logLazy { "${m.mountPath}: ${if (m.isMounted) "mounted" else "unmounted"}" }
				volumes.add(m)
			}
		} catch (e: IOException) {
		}
	}

	@Suppress("UNCHECKED_CAST")
	private fun readVolumeList(volumeManager: StorageManager): Boolean {
		try {
			val volumesMeth = volumeManager.javaClass
				.getMethod("getVolumeList")

			val volumes = volumesMeth.invoke(volumeManager) as Array<Any>?
			if (volumes == null || volumes.isEmpty()) {
				logMessage("No volumes found")
				return volumes != null
			}
			logLazy { "Volumes: ${volumes.size}" }

			val v = volumes[0]
			val c = v.javaClass

			val removedMeth = c.getMethod("isRemovable")
			val pathMeth = c.getMethod("getPath")
			val uuidMeth = try {
				c.getMethod("getUuid")
			} catch (e: Exception) {
				logMessage("No getUuid")
				null
			}

			val descriptionMeth = try {
				c.getMethod("getDescription", Context::class.java)
			} catch (e: Exception) {
				null
			}

			// isPrimary is only looked up when getDescription exists
			val primaryMeth = if (descriptionMeth != null) {
				try {
					c.getMethod("isPrimary")
				} catch (e: Exception) {
					null
				}
			} else null

			for (volume in volumes) {
				val path = pathMeth.invoke(volume) as String
				val isRemovable = removedMeth.invoke(volume) as Boolean
				val desc = if (descriptionMeth != null) try {
					descriptionMeth.invoke(volume, app) as String
				} catch (e: Exception) {
					e.printStackTrace()
					null
				} else null

				val canonPath = File(path).canonicalPath
				// Without isPrimary, a volume counts as primary when its canonical path equals
				// sdcardPath.
				val isPrimary = primaryMeth?.let { it.invoke(volume) as Boolean } ?:
					(canonPath == sdcardPath)

				val uuid = uuidMeth?.invoke(volume) as String?

				val iconId = if (isRemovable) R.drawable.le_sdcard else R.drawable.le_device
				val m = MountPoint(path, desc, iconId, isPrimary, uuid)
				val file = File(path)
				m.isMounted = file.exists() && file.canRead()
				this.volumes.add(m)

				logLazy { "Volume: $path, removable: $isRemovable, desc: $desc, mounted: ${m.isMounted}, primary: ${m.isPrimary}, canonPath: $canonPath" }
			}
		} catch (e: Exception) {
			e.printStackTrace()
			logLazy { "Storage manager exception: ${e.message}" }
			app.reportError(e, "StorageManager")
			return false
		}
		return true
	}

	@TargetApi(Build.VERSION_CODES.N)
	private fun readStorageVolumes24(volumeManager: StorageManager): Boolean { // Android N
		val volumes = volumeManager.storageVolumes
		if (volumes.isNotEmpty()) {
			try {
				val pathMeth = volumes[0].javaClass
					.getMethod("getPath")

				for (v in volumes) {
					val path = pathMeth.invoke(v) as String
					val desc = v.getDescription(app)
					val iconId = if (v.isRemovable) R.drawable.le_sdcard else R.drawable.le_device
					val m = MountPoint.StorageVolumeMount(path, desc, iconId, v)
					val file = File(path)
					m.isMounted = file.exists() && file.canRead()
					this.volumes.add(m)

					logLazy { "Volume: $path, removable: ${v.isRemovable}, desc: $desc, mounted: ${m.isMounted}, primary: ${m.isPrimary}, uuid: ${m.uuid}" }
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		} else logMessage("No volumes found")
		return true
	}

	@TargetApi(Build.VERSION_CODES.R)
	private fun readStorageVolumes30(volumeManager: StorageManager): Boolean { // Android 11
		val volumes = volumeManager.storageVolumes
		if (volumes.isNotEmpty()) {
			try {
				for (sv in volumes) {
					// Volumes with no directory, such as unmounted ones, are skipped; unlike the
					// API 24 reader, paths here are canonical.
					val dir = sv.directory ?: continue
					val path = dir.canonicalPath
					val desc = sv.getDescription(app)
					val iconId = if (sv.isRemovable) R.drawable.le_sdcard else R.drawable.le_device
					val m = MountPoint.StorageVolumeMount(path, desc, iconId, sv)
					m.isMounted = dir.exists() && dir.canRead()
					this.volumes.add(m)

					logLazy { "Volume: $path, removable: ${sv.isRemovable}, desc: $desc, mounted: ${m.isMounted}, primary: ${m.isPrimary}, uuid: ${m.uuid}" }
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		} else logMessage("No volumes found")
		return true
	}

	companion object {
		/**
		 * Evaluated once, on first use of the companion, and shared by all detectors.
		 */
		private val sdcardPath: String? = try {
			App.getExternalStorageDir()?.canonicalPath
		} catch (e: IOException) {
			e.printStackTrace()
			null
		}

		// FAT volume serial in form XXXX-XXXX
		private fun isFatUuid(name: String): Boolean {
			// For example, "1A2B-3C4D" passes, since every character except the dash at index 4
			// passes Hex.isHexDigit, while "1A2B3C4D" fails on length.
			if (name.length == 9 && name[4] == '-') {
				var i = 0
				while (i < 9) {
					if (i == 4) {
						i++
						continue
					}
					if (!Hex.isHexDigit(name[i])) return false
					i++
				}
				return true
			}
			return false
		}

		/**
		 * Each call runs the whole detection again without logging.
		 */
		fun listVolumes(app: App): List<MountPoint> = VolumeDetector(app, null).volumes
	}
}
