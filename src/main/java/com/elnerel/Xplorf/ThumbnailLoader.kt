/*
 * Loads thumbnails for list entries into ThumbViews, keeping an identity-keyed cache of per-entry
 * state and running at most four background tasks at once. request binds a view to a
 * ThumbnailEntry and starts a ThumbnailTask when no drawable exists yet. The caller then blocks a
 * few milliseconds for a fast result before falling back to the progress drawable. Each task ends
 * in removeThisTask, which calls processQueue to start the next pending thumbnail or a queued
 * touch. The cache holds up to 120 entries, evicting the smallest timestamp first, and none of the
 * maps or sets use locking.
 */
package com.elnerel.Xplorf

import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import android.view.animation.AnimationUtils
import com.selrevan.util.BackgroundTask
import com.selrevan.util.createAsyncTask
import com.selrevan.util.formatTimeLength
import com.selrevan.util.getDrawableCompat
import com.elnerel.Xplorf.entry.BaseEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.ThumbView
import java.util.IdentityHashMap
import java.util.concurrent.RejectedExecutionException

/**
 * viewForDrawTime is read only for its drawingTime, which sets how long request may block waiting
 * for a fast load.
 */
class ThumbnailLoader(private val app: App, private val mediaLoader: ThumbnailCache, private val viewForDrawTime: View) {
    /**
     * Keys compare by identity, so two equal but distinct entries get separate thumbnail state.
     */
    private val cache = ThumbnailMap()
    /**
     * Reverse index of the view each entry is bound to; request keeps it matched one-to-one with
     * ThumbnailEntry.view.
     */
    private val cacheByView = IdentityHashMap<ThumbView, ThumbnailEntry>()
    private val placeholderDrawable: Drawable by lazy { app.getDrawableCompat(R.drawable.question)!! }
    private val progressDrawable: Drawable = app.getDrawableCompat(R.drawable.thumb_progress)!!
    /**
     * Entries waiting for a free task slot to be touched; processQueue drains them only when no
     * cached thumbnail is pending.
     */
    private val touchQueue = HashSet<BaseEntry>()
    private val tasks = hashSetOf<ThumbnailTask>()

    /**
     * Starts at most one piece of work per call; it runs again as each task removes itself.
     */
    private fun processQueue() {
        if (tasks.size >= MAX_TASKS) {
            DEFAULT_LOG.log { "can't begin next task, runs fully" }
            return
        }
        val timeLimit = System.currentTimeMillis() + 15

        val nextEntry = findNextEntry()
        if (nextEntry != null) {
            val thumb = nextEntry.value
            // If the start is rejected or the result misses the budget, the bound view shows the
            // progress drawable.
            if (!startTask(nextEntry.key, thumb, (timeLimit - System.currentTimeMillis()).toInt())) {
                thumb.view?.showThumbnail(thumb.entry, progressDrawable, null, true, false, 0, 0)
            }
            return
        }
        if (!touchQueue.isEmpty()) {
            val queued = touchQueue.iterator().next()
            touchQueue.remove(queued)
            touch(queued)
        }
    }

    /**
     * Returns true only when the result arrives within timeLimit ms and has already been
     * delivered. On rejection the task is not tracked and the drawable stays null, so
     * findNextEntry can pick the entry again.
     */
    private fun startTask(entry: BaseEntry, thumb: ThumbnailEntry, timeLimit: Int): Boolean {
        val task = ThumbnailTask(entry, thumb)
        try {
            task.start()
        } catch (e: RejectedExecutionException) {
            e.printStackTrace()
            return false
        }

        DEFAULT_LOG.log { "task created: $task" }
        tasks.add(task)
        // A non-positive budget skips waiting entirely, as request produces once the last draw is
        // 55 ms or more old.
        if (timeLimit > 0) {
            if (task.waitFor(timeLimit)) return true
        }
        thumb.drawable = progressDrawable
        return false
    }

    /**
     * Among entries with no drawable, prefers those bound to a view, picking the smallest
     * timestamp. Otherwise it falls back to the last viewless one met while iterating.
     */
    private fun findNextEntry(): Map.Entry<BaseEntry, ThumbnailEntry>? {
        var minTime = Long.MAX_VALUE
        var result: Map.Entry<BaseEntry, ThumbnailEntry>? = null
        var fallback: Map.Entry<BaseEntry, ThumbnailEntry>? = null
        for (entry in cache.entries) {
            val thumb = entry.value
            // Entries showing progressDrawable also count as having a drawable, so a running load
            // is not picked twice.
            if (thumb.drawable != null) continue
            if (thumb.view == null) {
                fallback = entry
                continue
            }
            if (thumb.timestamp < minTime) {
                result = entry
                minTime = thumb.timestamp
            }
        }
        if (result == null) result = fallback
        return result
    }

    /**
     * Chooses purely by timestamp, whether or not the thumbnail has loaded, and refills the slot
     * if its task is cancelled.
     */
    private fun evictOldest() {
        var oldest: BaseEntry? = null
        var view: ThumbView? = null
        var minTime = Long.MAX_VALUE
        for (entry in cache.entries) {
            val e = entry.key
            val thumb = entry.value
            val ts = thumb.timestamp
            if (ts < minTime) {
                oldest = e
                view = thumb.view
                minTime = ts
            }
        }

        if (oldest != null) {
            DEFAULT_LOG.log { "Removing thumb cache for: $oldest" }
            cache.remove(oldest)
            if (view != null) cacheByView.remove(view)

            for (t in tasks) {
                if (t.listEntry === oldest) {
                    t.cancelTask()
                    processQueue()
                    break
                }
            }
        }
    }

    fun onPause() {
        DEFAULT_LOG.log { "onPause" }
        if (!tasks.isEmpty()) {
            // Iterates a copy, because cancelling can lead to removeThisTask, which removes from
            // tasks.
            for (task in ArrayList(tasks)) task.cancelTask()
        }
        cacheByView.clear()
    }

    /**
     * Forgets the entry completely: queued touch, cached state, view binding and any running task.
     */
    fun cancel(le: BaseEntry) {
        touchQueue.remove(le)
        val thumb = cache.remove(le)
        if (thumb != null) {
            thumb.view?.let { cacheByView.remove(it) }

            for (t in tasks) {
                if (t.listEntry === le) {
                    DEFAULT_LOG.log { "Canceling thumbnail load for: $le" }
                    t.cancelTask()
                    break
                }
            }
        }
        touchQueue.remove(le)
    }

    /**
     * Moves cached state and a queued touch to the new key; the ThumbnailEntry itself keeps its
     * original entry.
     */
    fun replace(old: BaseEntry, new: BaseEntry) {
        val thumb = cache.remove(old)
        if (thumb != null) cache[new] = thumb
        if (touchQueue.remove(old)) touchQueue.add(new)
    }

    fun request(le: BaseEntry, imgV: ThumbView) {
        val jLog = DEFAULT_LOG
        jLog.log { "request $le" }

        if (touchQueue.remove(le)) jLog.log { "removed from touch queue: $le" }

        val prevForView = cacheByView[imgV]
        var thumb = cache[le]
        // Rebinds when the entry is new or the view showed something else. The view's old entry
        // loses its view, and the entry's old view loses its mapping.
        if (thumb == null || prevForView != thumb) {
            prevForView?.let {
                it.view = null
                cacheByView.remove(imgV)
            }
            if (thumb == null) {
                // Evicts before inserting, so the cache stays at or below MAX_WAIT_CNT.
                if (cache.size >= MAX_WAIT_CNT) {
                    evictOldest()
                }
                thumb = ThumbnailEntry(le)
                cache[le] = thumb

            } else {
                thumb.view?.let {
                    cacheByView.remove(it)
                    thumb.view = null
                }
            }
            thumb.view = imgV
            cacheByView[imgV] = thumb
        }
        // This timestamp orders both loading priority and eviction.
        thumb.timestamp = AnimationUtils.currentAnimationTimeMillis()

        // A load for this entry is already running: the view shows progress for now, and the
        // previous drawable is restored so the entry's state is unchanged.
        for (t in tasks) {
            if (t.listEntry === le) {
                DEFAULT_LOG.log { " already touching, wait" }
                val prevDrawable = thumb.drawable
                thumb.drawable = progressDrawable
                thumb.updateView()
                thumb.drawable = prevDrawable
                return
            }
        }

        if (thumb.drawable == null) {
            if (tasks.size < MAX_TASKS) {
                // Milliseconds since the reference view last drew. For example, dt 30 gives 15 ms;
                // dt 50 gives 5 ms; dt 60 gives -5, so there is no wait.
                val dt = (SystemClock.uptimeMillis() - viewForDrawTime.drawingTime).toInt()
                val timeLimit = when {
                    dt > 40 -> 55 - dt
                    else -> 15
                }
                if (startTask(le, thumb, timeLimit)) return
            } else {
                DEFAULT_LOG.log { " too many tasks, wait" }
            }
        }
        // Shows whatever is current: nothing, progress, or the loaded image.
        thumb.updateView()
    }

    /**
     * Creates a task with no owner entry. Its background block then loads nothing, and on
     * completion it only removes itself.
     */
    fun touch(le: BaseEntry): Unit {
        if (le.isApk()) return

        if (tasks.size < MAX_TASKS) {
            DEFAULT_LOG.log { "touch now $le" }
            val task = ThumbnailTask(le, null)
            tasks.add(task)
            task.start()

        } else {
            touchQueue.add(le)
            DEFAULT_LOG.log { "touch later: $le" }
        }
    }

    private class DebugLog {
        // Logging is disabled; the message is never evaluated.
        fun log(message: () -> String) {
        }
    }

    inner class ThumbnailEntry(val entry: BaseEntry) {
        var view: ThumbView? = null
        private var thumbnail: ThumbnailCache.Thumbnail? = null
        var drawable: Drawable? = null
        var timestamp = 0L

        /**
         * Builds the caption from the cached thumbnail, e.g. 640x480 followed by two spaces and
         * the formatted duration. Either part appears alone when the other is absent.
         */
        fun updateView() {
            var dim: String? = null
            var width = 0
            var height = 0
            thumbnail?.let { thumb ->
                if (thumb.width > 0 && thumb.height > 0) {
                    width = thumb.width
                    height = thumb.height
                    dim = "${width}x$height"
                }

                if (thumb.time != 0L) {
                    val len = formatTimeLength(thumb.time.toInt(), true)
                    dim = dim?.let { str -> "$str  $len" } ?: len
                }
            }

            view?.showThumbnail(entry, drawable, dim,
                    drawable === progressDrawable, drawable == placeholderDrawable, width, height)
        }

        fun onThumbLoaded(le: ListEntry, thumb: ThumbnailCache.Thumbnail?, loadedDrawable: Drawable?) {
            touchQueue.remove<Any>(le)
            thumbnail = thumb
            // Prefers the thumbnail's own drawable, then the icon loaded for apks, then the
            // placeholder.
            drawable = thumb?.drawable ?: loadedDrawable ?: placeholderDrawable
            view?.let { updateView() }
        }
    }

    inner class ThumbnailTask(val listEntry: BaseEntry, private val ownerEntry: ThumbnailEntry?) {
        private val task: BackgroundTask<Unit>
        private var thumbResult: ThumbnailCache.Thumbnail? = null
        @Volatile
        private var resultDrawable: Drawable? = null

        init {
            val fileEntry: ListEntry? = listEntry as? FileEntry
            val displayName = "Thumbnail " + fileEntry?.displayName
            // The handle it lets getThumbnail observe cancellation. notify wakes a caller blocked
            // in waitFor once a result is stored.
            task = createAsyncTask({
                if (ownerEntry != null) {
                    if (listEntry.isApk()) {
                        resultDrawable = app.fileIcons.getFileIcon(listEntry as ListEntry)
                    } else {
                        thumbResult = mediaLoader.getThumbnail(listEntry as ListEntry, it)
                    }
                    if (!it.isCancelled) DEFAULT_LOG.log { "loaded: $this" }
                    synchronized(this) {
                        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
                        (this as Object).notify()
                    }
                }
            }, { removeThisTask() }, notifyOnUi = false, threadName = displayName, onPostExecute = {
                ownerEntry?.let {
                    it.onThumbLoaded(listEntry as ListEntry, thumbResult, resultDrawable)
                    DEFAULT_LOG.log { "stored: $this" }
                }
                removeThisTask()
            })
        }

        fun start() {
            task.execute()
        }

        fun cancelTask() {
            // Clears the progress marker only if this task was still the one showing progress, so
            // a later request can start a new load.
            if (ownerEntry != null && !task.isCancelled() && ownerEntry.drawable === progressDrawable) {
                ownerEntry.drawable = null
                ownerEntry.view?.showThumbnail(ownerEntry.entry, null, null, false, false, 0, 0)
            }
            task.cancel()
        }

        /**
         * Blocks the calling thread up to timeLimit ms; apk entries are never waited for. A result
         * found after waking is delivered directly, and the task is then cancelled. By then the
         * drawable is no longer progress, so nothing is reset.
         */
        fun waitFor(timeLimit: Int): Boolean {
            if (!listEntry.isApk()) {
                try {
                    synchronized(this) {
                        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
                        (this as Object).wait(timeLimit.toLong())
                    }
                    if (thumbResult != null || resultDrawable != null) {
                        DEFAULT_LOG.log { "fast finish: $this" }
                        if (ownerEntry != null) {
                            ownerEntry.onThumbLoaded(listEntry as ListEntry, thumbResult, resultDrawable)
                        }
                        cancelTask()
                        return true
                    }
                } catch (ie: InterruptedException) {
                }
            }
            return false
        }

        /**
         * Both the cancel callback and onPostExecute call this, so a second call finds nothing to
         * remove and only logs. Either way processQueue fills the freed slot.
         */
        private fun removeThisTask() {
            if (tasks.remove(this)) {
                if (!task.isCancelled()) {
                    DEFAULT_LOG.log { "task done: $this" }
                }
            } else {
                DEFAULT_LOG.log { "error - failed to remove task: $this" }
            }
            processQueue()
        }

        override fun toString() = listEntry.toString()
    }

    private class ThumbnailMap : IdentityHashMap<BaseEntry, ThumbnailEntry>()

    companion object {
        private val DEFAULT_LOG = DebugLog()

        /**
         * Upper bound on concurrent tasks, checked by request, touch and processQueue.
         */
        private const val MAX_TASKS = 4
        /**
         * Cache size at which request evicts the oldest entry.
         */
        private const val MAX_WAIT_CNT = 120
    }
}
