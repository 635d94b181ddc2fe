/*
 * Copies or moves a selection of entries into a destination directory on a background thread,
 * reporting progress to a dialog and to a notification from the copy service. The worker first
 * tries a plain same-filesystem move of each top-level entry. If that does not finish the job, it
 * collects the hierarchy into fileCache for counts and total bytes, copies recursively through
 * copyEntries, copyDirectory and copyFile, and then flushes any file system that needs it. When a
 * conflict or failure needs a user decision, the worker waits on the worker object's monitor until
 * answer, renameTo or cancel wakes it through notifyWorker. Per-entry outcomes in results drive
 * onFinished, which marks the source pane, reports errors and deletes moved sources that were only
 * copied.
 */
package com.elnerel.Xplorf.ops.copy

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.animation.AnimationUtils
import com.selrevan.util.BackgroundTask
import com.selrevan.util.createAsyncTask
import com.selrevan.util.messageOrClassName
import com.selrevan.util.mainHandler
import com.selrevan.util.postDelayedCancellable
import com.selrevan.util.postDelayedOnUi
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.ArchiveFileSystem
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.ops.WakeLockOperation
import com.elnerel.Xplorf.ops.delete.DeleteOperation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.utils.MediaUtils
import com.elnerel.Xplorf.utils.RateMeter
import java.io.IOException
import kotlin.math.max

/**
 * With isOwnerOf set, no in-place move or source-directory deletion is attempted, and onFinished
 * expands the parent of dstParent instead of dstParent itself.
 */
class CopyMoveOperation(
	private val op: Operation,
	browser: Browser,
	private val srcPane: Pane,
	private val dstPane: Pane,
	private val dstParent: DirEntry, // Destination parent *directory* (target) of the copied files
	private val selection: EntryList,
	private val srcParent: DirEntry,
	val isMove: Boolean,
	private val isOwnerOf: Boolean,
	private val overrideName: String?
) : WakeLockOperation((if (isMove) "Move" else "Copy"), browser) {
	var errorMessage: String? = null
		private set
	var title: CharSequence? = null
		private set
	private var ongoing = false
	@Volatile
	var pendingName: String? = null
		private set
	private var lastUpdateTime = 0L
	// pending overwrite decision; 0 means ask
	@Volatile
	private var state = 0
	@Volatile
	private var renameTo: String? = null
	@Volatile
	var pendingDir: DirEntry? = null
		private set
	var result = 0
	private var finished = false
	var shown = false
	var isCounting = false
		private set
	var fileBytesDone = 0L
	var fileSize = 0L
		private set
	var bytesDone = 0L
	var totalBytes = 0L
	private var bytesBeforeFile = 0L
	private var currentFileBytes = 0L
	var isWaiting = false
	var percent = 0
	var errorName: String? = null
		private set
	var isReady = false

	private val app = browser.app
	private val serviceIntt = Intent(app, CopyMoveService::class.java)

	/**
	 * Outcome of each top-level entry, set by tryInPlaceMove or by copyEntries at level 0: 1
	 * moved, 0 copied, 2 skipped, -1 failed. The initial -2 stays for entries never reached, and
	 * onFinished treats it as an error.
	 */
	private val results = IntArray(selection.size) { -2 }
	/**
	 * Posted with a 500 ms delay and removed in stopCopyService, so an operation that ends sooner
	 * never starts the service.
	 */
	private val notifyTask = Runnable { startCopyService() }

	init {
		app.copyMoveOperation = this
		if (browser.paneManager.clipboardOperation == this)
			browser.paneManager.clipboardOperation = null
		isReady = true
	}

	val speedMeter = RateMeter()
	private var lastNotifyTime = System.currentTimeMillis()

	private val cancelSignal = object : BaseFileSystem.CancelableProgress() {
		// While copying, copied is the byte count of the current file. For example, with
		// bytesBeforeFile 1000, copied 300 and totalBytes 5000, bytesDone becomes 1300 and the
		// remaining size becomes 3700.
		override fun onProgress(copied: Long) {
			if (!isCounting) {
				fileBytesDone = copied
				bytesDone = bytesBeforeFile + copied
				fileCache.totalSize = max(0L, totalBytes - bytesDone)
				fileCache.isCollected = true
				// Bytes added since the previous report for this file; currentFileBytes is reset
				// to 0 at each copy attempt in copyFile, so a retry starts a fresh delta.
				val delta = (copied - currentFileBytes).toInt()
				currentFileBytes = copied
				if (speedMeter.add(delta)) {
					isWaiting = true
				}
			} else {
				// During a flush isCounting is true, and copied is stored as a percentage rather
				// than a byte count.
				percent = copied.toInt()
				isWaiting = true
			}
			throttleProgressUpdate()
		}
	}

	private val uiUpdater = Runnable {
		// When no dialog exists yet, one is created and shown, so a prompt or error raised by the
		// worker brings the dialog up.
		val p = dialog as CopyMoveDialog?
		if (p == null) {
			execute(browser)
		} else {
			p.updateState()
		}
		updateNotification()
	}

	private val copyBuffer = ByteArray(64 * 1024)

	private val worker: BackgroundTask<Unit> = createAsyncTask(
		{
			// The in-place move is tried only for a plain move; when it handles every entry,
			// hierarchy collection and copying are skipped.
			if (!(isMove && !isOwnerOf && overrideName == null && tryInPlaceMove()) && !cancelSignal.isCancelled) {
				App.handler.postDelayed(notifyTask, 500L)
				val cc = BaseFileSystem.collectHierarchy(app, selection, cancelSignal, null, fileCache)
				if (!cancelSignal.isCancelled) {
					// Clearing isRunning ends the counting phase; execute checks it to decide
					// whether a new dialog starts in counting mode.
					isRunning = false
					totalBytes = fileCache.totalSize
					dialog?.let {
						(it as CopyMoveDialog).stopCounting()
						postDelayedOnUi(0, uiUpdater)
					}
					postProgressUpdate()
					startCopy(cc)
				}
			}
			releaseWakeLock()
		},
		{ onFinished(true) },
		onDone = { stopCopyService() },
		notifyOnUi = false,
		threadName = "Copy/Move",
		onPostExecute = {
			dismissDialog()
			onFinished(cancelSignal.isCancelled)
		}
	)

	init {
		worker.execute()
		onBrowserAttached(browser)
	}

	fun getDstParent(): DirEntry = dstParent
	fun getSelection(): EntryList = selection

	/**
	 * Publishes the error and blocks the worker until notifyWorker. It returns true only if result
	 * was set to 1 before the wake-up. An interrupt returns false.
	 */
	private fun awaitResult(name: String?, message: String?, isIOE: Boolean): Boolean {
		errorName = name
		errorMessage = message
		result = if (isIOE) -1 else 0
		mainHandler.post(uiUpdater)
		synchronized(worker) {
			try {
				(worker as Object).wait()
				return result == 1
			} catch (e: InterruptedException) {
			} finally {
				speedMeter.reset()
			}
		}
		return false
	}

	private fun promptOverwrite(name: String, dir: DirEntry, renameTo: String?) {
		// A stored answer other than 0 skips the prompt, so an apply-to-all choice is reused
		// without waiting.
		if (state == 0) {
			synchronized(worker) {
				pendingName = renameTo ?: name
				pendingDir = dir
				App.handler.post(uiUpdater)
				try {
					(worker as Object).wait()
				} catch (e: InterruptedException) {
				}
				speedMeter.reset()
			}
		}
	}

	/**
	 * Returns 0 when all children were copied, 1 when the source directory was also deleted, 2
	 * when some children were skipped, -1 on failure and -2 when cancelled.
	 */
	private fun copyDirectory(sfs: BaseFileSystem, de: DirEntry, e: ListEntry, renameTo: String, level: Int): Int {
		var result = -1
		val destFS = de.fileSystem
		val dst = try {
			destFS.createDirectory(de, renameTo)
		} catch (ex: IOException) {
			return result
		}
		dst.parent = de
		dst.setPath(de.childPath(""))
		dst.name = renameTo

		val src = e as BaseFileSystem.HierarchyDirEntry
		val files = src.children2
		if (files != null) {
			// copyEntries returns 1 for all done and 0 for some skipped; these map to 0 and 2
			// here, and -1 passes through unchanged.
			val r = copyEntries(dst, files, level + 1)
			if (r == 1)
				result = 0
			else if (r == 0)
				result = 2
		} else
			result = 0
		if (!cancelSignal.isCancelled) {
			// The source directory is deleted only when its destination will not be flushed later;
			// otherwise the result stays 0 and onFinished deletes the source.
			if (result == 0 && isMove && !isOwnerOf && !destFS.needsFlush()) {
				try {
					if (sfs.delete(src.sourceDir, false))
						result = 1
				} catch (ex: Exception) {}
			}
			fileCache.dirCount--
		} else {
			result = -2
		}
		return result
	}

	/**
	 * Returns -1 failed, 0 copied, 1 moved, 2 skipped or -2 cancelled; overwritePrompt names the
	 * target in prompts and errors.
	 */
	private fun copyFile(sfs: BaseFileSystem, se: DirEntry, e: FileEntry, renameTo: String, overwritePrompt: String): Int {
		var source: ListEntry = e
		fileSize = e.size
		fileBytesDone = 0L
		errorName = null
		throttleProgressUpdate()
		// The totals are computed up front so that afterwards bytesDone is exactly the old value
		// plus fileSize, whether the file was copied, skipped or failed. For example, 1000 plus a
		// 500-byte file always ends at 1500.
		val newBytesDone = bytesDone + fileSize
		val newTotal = fileCache.totalSize - fileSize
		var result: Int
		val copy: Boolean
		var processed: Boolean
		val destFS = se.fileSystem
		if (destFS.exists2(se, renameTo)) {
			val name = srcParent.fileSystem.getDisplayPath(e, srcParent)
			promptOverwrite(overwritePrompt, se, if (name != null) name + renameTo else null)
			// Answers 1 and 4 overwrite or skip and stay set for later conflicts, while 2 and 5
			// act once and reset to 0. 7 renames, and any other value, including 6 from cancel,
			// yields -2.
			when (state) {
				1 -> {
					result = -1
					copy = true
					processed = false
				}

				2 -> {
					state = 0
					result = -1
					copy = true
					processed = false
				}

				4 -> {
					result = 2
					copy = false
					processed = true
				}

				5 -> {
					state = 0
					result = 2
					copy = false
					processed = true
				}

				7 -> {
					state = 0
					val newName = this.renameTo ?: ""
					this.renameTo = null
					// The new name is checked again for conflicts by re-entering copyFile, so a
					// rename onto an existing name prompts once more.
					return copyFile(sfs, se, e, newName, se.childPath(newName))
				}

				else -> {
					result = -2
					copy = false
					processed = false
				}
			}
		} else {
			result = -1
			copy = true
			processed = false
		}
		if (copy) {
			bytesBeforeFile = bytesDone
			processed = true
			loop@ while (true) {
				currentFileBytes = 0L
				try {
					if (e is BaseFileSystem.CopiedFile)
						source = e.sourceFile
					// On the same file system a move is tried first. If it fails, the code falls
					// back to streaming plus deletion of the source.
					if (isMove && !isOwnerOf && sfs === destFS) {
						var done = false
						try {
							done = sfs.moveTo(source, se, renameTo)
						} catch (ex: IOException) {
						}
						if (done)
							result = 1
					}
					if (result == 1)
						break@loop
					val modified = source.lastModified
					// writeStream results: 0 offers a retry, 1 counts as copied and, for a move,
					// deletes the source; 2 counts as copied without deletion. Any other value
					// leaves the result at -1.
					when (destFS.writeStream(source, fileSize, modified, se, renameTo, cancelSignal, copyBuffer)) {
						// copy failed: offer retry
						0 -> {
							if (!cancelSignal.isCancelled && awaitResult(overwritePrompt, null, true)) {
								processed = false
								source = e
								continue@loop
							}
							processed = false
							break@loop
						}

						1 -> {
							result = 0
							if (isMove && sfs.delete(source, false))
								result = 1
							break@loop
						}

						2 -> {
							result = 0
							break@loop
						}

						else -> break@loop
					}
				} catch (ex: BaseFileSystem.FileSystemIOException) {
					if (!cancelSignal.isCancelled && awaitResult(overwritePrompt, ex.messageOrClassName, true)) {
						processed = false
						source = e
						continue@loop
					}
					processed = false
					break@loop
				}
			}
		}
		// Cancellation overrides whatever result the copy produced.
		if (cancelSignal.isCancelled)
			result = -2
		bytesDone = newBytesDone
		val sstats = fileCache
		sstats.totalSize = newTotal
		fileBytesDone = fileSize
		if (processed)
			sstats.fileCount--
		return result
	}

	/**
	 * Returns 1 when every entry succeeded, 0 when some were skipped and -1 on any failure; once
	 * downgraded, the result is not raised again.
	 */
	private fun copyEntries(parent: DirEntry, list: EntryList, level: Int): Int {
		var result = 1
		for (i in 0 until list.size) {
			if (cancelSignal.isCancelled)
				break
			// At the top level of a move, entries already moved by tryInPlaceMove (1) or skipped
			// (2) are not processed again.
			if (level != 0 || !isMove || (results[i] != 1 && results[i] != 2)) {
				val e: ListEntry = list[i]
				val sfs = e.fileSystem
				var renameTo = e.name
				val src = e.path
				if (overrideName != null && level == 0)
					renameTo = overrideName
				val destFS = parent.fileSystem
				val dst = parent.childPath(renameTo)
				title = e.name
				isReady = true
				var errCode = 2
				val sstats = fileCache
				// An entry whose target is itself is only counted off, with errCode left at 2, so
				// it is reported as skipped.
				if (src == dst && srcParent.fileSystem.getDirId(srcParent) == destFS.getDirId(parent)) {
					if (e is DirEntry)
						sstats.dirCount--
					else {
						sstats.fileCount--
						bytesDone += (e as FileEntry).size
					}
				} else {
					when (e) {
						is DirEntry -> {
							val r = copyDirectory(sfs, parent, e, renameTo, level)
							if (r != 0 && r != 1 && result != -1)
								result = if (r == 2) 0 else -1
							errCode = r
						}

						is FileEntry -> errCode = copyFile(sfs, parent, e, renameTo, dst)
					}
				}
				sstats.isCollected = true
				throttleProgressUpdate()
				// Only top-level outcomes are recorded, because results is indexed by the
				// selection.
				if (level == 0) results[i] = errCode
				if (result == 1) {
					result = if (errCode == 0 || errCode == 1) 1 else if (errCode == 2) 0 else -1
				}
			}
		}
		return result
	}

	private fun startCopy(sel: EntryList) {
		copyEntries(dstParent, sel, 0)
		flushFileSystems()
	}

	/**
	 * The destination is flushed before the source. If a flush throws, changes on both file
	 * systems are discarded and every result is marked failed, or cancelled after a cancel.
	 */
	private fun flushFileSystems() {
		val sfs = srcParent.fileSystem
		val dfs = dstParent.fileSystem
		if (!cancelSignal.isCancelled) {
			for (fsIdx in 0..1) {
				val fs = if (fsIdx == 0) dfs else sfs
				if (fs.needsFlush()) {
					isCounting = true
					title = app.getText(fs.flushTitleRes)
					isReady = true
					if (dialog as CopyMoveDialog? != null) {
						postDelayedOnUi(0, uiUpdater)
					}
					postProgressUpdate()
					try {
						fs.flush()
					} catch (e: IOException) {
						results.fill(if (cancelSignal.isCancelled) -2 else -1)
						sfs.discardChanges()
						dfs.discardChanges()
						if (cancelSignal.isCancelled)
							return
						if (fs is ArchiveFileSystem) {
							val name = fs.displayName
							// The error is passed with isIOE false, so result starts at 0 and the
							// wait serves as an acknowledgement rather than a retry offer.
							awaitResult(name, e.messageOrClassName, false)
						}
					}
				}
			}
		} else {
			dfs.discardChanges()
			sfs.discardChanges()
		}
	}

	/**
	 * Applies only when both parents share one file system instance but are different directories.
	 * Each successfully moved entry is marked 1. Returns true only if all entries moved, and the
	 * loop keeps going after a failure so the rest are still moved.
	 */
	private fun tryInPlaceMove(): Boolean {
		val sfs = srcParent.fileSystem
		val destFS = dstParent.fileSystem
		var re = false
		if (sfs === destFS && srcParent.fileSystem.getDirId(srcParent) != destFS.getDirId(dstParent)) {
			re = true
			for (index in 0 until selection.size) {
				if (cancelSignal.isCancelled)
					break
				val me: ListEntry = selection[index]
				if (sfs.canMove(me)) {
					val r = try {
						sfs.moveTo(me, dstParent, null)
					} catch (e: IOException) {
						false
					}
					if (r) {
						results[index] = 1
						continue
					}
				}
				re = false
			}
			if (cancelSignal.isCancelled)
				cancel()
			else if (re) {
				isRunning = false
				flushFileSystems()
			}
		}
		return re
	}

	private fun postProgressUpdate() {
		postDelayedCancellable {
			val p = dialog as CopyMoveDialog?
			p?.updateProgress()
			updateNotification()
		}
	}

	private fun throttleProgressUpdate() {
		// Throttle UI updates to max 10 times per second
		val now = AnimationUtils.currentAnimationTimeMillis()
		// For example, with a last update at 1000 ms, a call at 1050 ms is dropped and one at 1100
		// ms posts.
		if (now - lastUpdateTime < 100)
			return
		lastUpdateTime = now
		postProgressUpdate()
	}

	private fun startCopyService() {
		try {
			app.startService(serviceIntt)
		} catch (e: Exception) {
			browser.showError(e.messageOrClassName)
		}
		browser.updateUi(false)
	}

	private fun stopCopyService() {
		app.copyMoveOperation = null
		App.handler.removeCallbacks(notifyTask)
		val svc: Service? = app.copyMoveService
		if (svc != null)
			svc.stopSelf()
		else
			app.stopService(serviceIntt)
		app.copyMoveService = null
		browser.updateUi(false)
	}

	fun notifyWorker() {
		synchronized(worker) {
			pendingName = null; pendingDir = null
			(worker as Object).notify()
		}
	}

	private fun updateNotification() {
		if (cancelSignal.isCancelled)
			return
		val svc = app.copyMoveService ?: return
		val nb = svc.notificationBuilder
		if (!isCounting) {
			// Progress is set in KiB so that large byte counts fit in an Int; 3 GiB becomes
			// 3,145,728.
			val max = (totalBytes / 1024).toInt()
			val progress = (bytesDone / 1024).toInt()
			nb.setProgress(max, progress, false)
		} else {
			nb.setProgress(100, percent, false)
		}

		if (errorName == null && pendingName == null) {
			nb.setContentTitle(title)
			nb.setLights(0, 0, 0)
			// Throttle speed and ETA updates to once per second
			val now = System.currentTimeMillis()
			if (now - lastNotifyTime >= 1000) {
				lastNotifyTime = now

				// Speed and ETA calculation
				val bps: String
				var etaSec = -1
				if (!isCounting) {
					val speed = speedMeter.average()
					bps = MediaUtils.formatSize(app, speed.toLong()) + "/s"
					if (speedMeter.isFull && speed > 0) {
						val remainBytes = fileCache.totalSize
						// ETA is the remaining bytes divided by the average speed. For example,
						// 10,000,000 bytes at 2,000,000 per second gives 5 s, so the
						// notification's time is set to now plus 6000 ms.
						etaSec = (remainBytes / speed).toInt()
					}
				} else {
					bps = "$percent%"
				}
				nb.setContentText(bps)

				// Update ETA and ongoing status
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					if (etaSec == -1) {
						// Remove estimation
						if (ongoing) {
							ongoing = false
							nb.setUsesChronometer(false)
						}
					} else {
						// Set/Update estimation: now + (sec + 1) * 1000
						if (!ongoing) {
							ongoing = true
							nb.setUsesChronometer(true)
						}
						nb.setWhen(System.currentTimeMillis() + (etaSec + 1) * 1000)
					}
				}
			}
		} else {
			// A red light means an error is waiting for the user, and a blue light means an
			// overwrite question is waiting.
			nb.setLights(if (errorName != null) Color.RED else Color.BLUE, 100, 2000)
			val txt = if (errorName != null) app.getString(R.string.TXT_ERROR) else app.getString(R.string.TXT_OVERWRITE) + "?"
			nb.setContentTitle(txt)
			nb.setContentText(null)
		}
		svc.notificationManager.notify(1, nb.build())
	}

	/**
	 * Stores the choice before waking the worker, so the worker reads the new state once it
	 * resumes.
	 */
	fun answer(choice: Int) {
		state = choice
		notifyWorker()
	}

	fun renameTo(name: String) {
		renameTo = name
		answer(7)
	}

	override fun cancel() {
		super.cancel()
		cancelSignal.cancel()
		// Answer 6 wakes a worker blocked in a prompt, and copyFile maps that answer to -2.
		answer(6)
		worker.cancel()
	}

	override fun dismissDialog() {
		(dialog as CopyMoveDialog?)?.stopCounting()
		super.dismissDialog()
	}

	override fun execute(browser: Browser) {
		val p = CopyMoveDialog(browser, this, op.fallbackPriority, op.priority)
		dialog = p
		fileCache.isCollected = true
		if (isRunning)
			p.startCounting()
		p.show()
		shown = true
	}

	override fun onFinished(canceled: Boolean) {
		// Called from both the cancel path and onPostExecute; the finished flag makes the work
		// happen once.
		if (!finished) {
			val sel = selection
			var destparent: DirEntry? = dstParent
			if (isOwnerOf)
				destparent = destparent?.parentDir
			if (destparent != null) {
				dstPane.expandPath(destparent.path)
			}
			srcPane.markResults(sel, results, if (isMove) R.string.TXT_MOVE else op.fallbackPriority)
			if (!canceled) {
				val usr = EntryList()
				for (i in 0 until sel.size) {
					val r = results[i]
					// Scanning stops at the first negative result, so only move sources before it
					// are queued for deletion.
					if (r < 0) {
						browser.showError("Some files could not be ${if (!isMove) "copied" else "moved"}!")
						break
					}
					// A moved entry with result 0 was copied but its source was kept, so the
					// source is deleted here.
					if (isMove && r == 0) {
						usr.add(sel[i])
					}
				}
				if (!usr.isEmpty()) {
					DeleteOperation.INSTANCE.deleteSelection(srcPane, usr, false)
				}
				browser.refreshAll()
			}
			finished = true
		}
	}
}
