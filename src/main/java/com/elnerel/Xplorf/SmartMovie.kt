/*
 * Plays a video from the intent's URI and adds subtitle lookup and a donate prompt to the base
 * ExoPlayerUI player. openDataSource resolves the URI to a file entry when it can and stores it in
 * entry. Otherwise it falls back to a plain UriDataSource. SubtitleFinder reads that stored entry
 * to list subtitle files beside the video. When a license upgrade is needed, updateProgress
 * inflates a donate button once and puts it first in processors and touchTargets.
 * removeDonateButton takes it out again on detach, or on resume once the upgrade is no longer
 * needed.
 */
package com.elnerel.Xplorf

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.selrevan.exoplayer.DataSource
import com.selrevan.exoplayer.source.UriDataSource
import com.selrevan.exoplayer.ui.BasePlayerActivity
import com.selrevan.exoplayer.ui.ExoPlayerUI
import com.selrevan.util.fileExtension
import com.selrevan.util.getParentPath
import com.selrevan.util.toLowerCaseRoot
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.utils.LicenseManager
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Locale

class SmartMovie : ExoPlayerUI() {
    private lateinit var app: App
    /**
     * Stays null when the URI did not resolve to an entry, and then subtitle search falls back to
     * the base implementation.
     */
    private var entry: ListEntry? = null
    /**
     * Checked with level 3 each time controls are inflated, then reused on every progress update.
     */
    private var upgradeNeeded = false
    private var donateButton: DonateButton? = null

    private class FileEntryStream(private val file: FileEntry) : BasePlayerActivity.NamedStream {
        override fun getName(): String = file.name2
        override fun openStream(): InputStream = file.openStream()
    }

    private inner class SubtitleFinder : ExoPlayerUI.SubtitleSearcher() {
        override fun findStreams(videoDs: DataSource, result: MutableList<BasePlayerActivity.NamedStream>) {
            // A local copy lets the mutable property be smart-cast to non-null.
            val e = entry
            if (e != null) {
                try {
                    // collect subtitle files lying next to the video
                    e.parentDir?.let { parent ->
                        for (file in e.fileSystem.listChildren(BaseFileSystem.DirListing(parent))) {
                            // Only FileEntry children whose extension passes isSubtitleExtension
                            // are added.
                            if (file is FileEntry && ExoPlayerUI.SubtitleSearcher.isSubtitleExtension(fileExtension(file.name2))) result.add(FileEntryStream(file))
                        }
                    }
                } catch (e: Exception) {
                    // A failed listing is only logged, and streams added before the failure stay
                    // in result.
                    e.printStackTrace()
                }
            } else super.findStreams(videoDs, result)
        }
    }

    override fun createSubtitleFinder(): ExoPlayerUI.SubtitleSearcher = SubtitleFinder()

    protected override fun inflateControls() {
        super.inflateControls()
        upgradeNeeded = LicenseManager.isUpgradeNeeded(3)
    }

    protected override fun updateProgress() {
        super.updateProgress()
        // The null check keeps more than one button from being inflated while one is attached.
        if (upgradeNeeded && donateButton == null) {
            subtitlePlayer?.let { p ->
                if (p.trackIndex >= 1800) {
                    val b = layoutInflater.inflate(R.layout.exo_player_donate, getRoot()).findViewById<View>(R.id.donate)
                    val d = DonateButton(b)
                    donateButton = d
                    // Index 0 puts the button ahead of the existing processors and touch targets.
                    processors.add(0, d)
                    touchTargets.add(0, d)

                    // Duration is reported in whole minutes padded to width 3, so 125000 becomes
                    // 125000/60000 = 2, giving "  2".
                    onEvent("DonateAsk", String.format(Locale.US, "%3d", p.duration / 60000))
                }
            }
        }
    }

    protected override fun detachControls() {
        super.detachControls()
        removeDonateButton()
    }

    private fun removeDonateButton() {
        donateButton?.let { d ->
            d.cancelPending()
            processors.remove(d)
            touchTargets.remove(d)
            donateButton = null
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // app must be set before the base onCreate runs, because later overrides read it.
        app = application as App
        app.setupActivity(this)
        super.onCreate(savedInstanceState)
    }

    protected override fun onResume() {
        super.onResume()
        // Removes the button if the license state changed while the activity was paused.
        if (donateButton != null && !LicenseManager.isUpgradeNeeded(3)) removeDonateButton()
    }

    /**
     * Returns null when the preference was never stored, so unset differs from false.
     */
    override fun getRotationLock(): Boolean? = app.settingsDb.run {
        if (hasPreference("video_rotation_lock")) getBoolean("video_rotation_lock") else null
    }

    override fun setRotationLock(scrLock: Boolean) { app.settingsDb.putBoolean("video_rotation_lock", scrLock) }

    protected override fun openDataSource(): DataSource {
        // An intent without a data URI fails here.
        val uri = intent.data ?: throw FileNotFoundException()
        val file = FileContentProvider.getEntryFromUri(contentResolver, uri)
        val container: String?
        val fileSystem: String
        val dataSource: DataSource
        if (file != null) {
            entry = file
            container = getParentPath(file.path)
            fileSystem = file.fileSystem.typeName
            dataSource = file.createDataSource()
        } else {
            // For plain URIs the reported container is the path's extension, or null when the URI
            // has no path.
            container = uri.path?.let { fileExtension(it) }
            fileSystem = "uri:" + uri.scheme
            dataSource = UriDataSource(app, uri, "ExoPlayer")
        }
        onEvent("Container", container?.toLowerCaseRoot())
        onEvent("File system", fileSystem)
        return dataSource
    }

    private inner class DonateButton(root: View) : BasePlayerActivity.AutoHideView(root, 0) {
        init {
            root.setOnClickListener {
                subtitlePlayer?.let { showControls() }
                app.showDonateDialog(this@SmartMovie, 3, "Video")
            }
        }

        override fun onTap(): Boolean {
            // Taps on a hidden button are not consumed.
            if (!isVisible) return false
            return super.onTap()
        }

        override fun cancelPending() {
            super.cancelPending()
            (view.parent as ViewGroup).removeView(view)
        }

        /**
         * Left empty so the button never hides itself on a timer.
         */
        override fun scheduleHide() {}
    }

    /**
     * Events are accepted and discarded.
     */
    protected override fun onEvent(action: String, param: String?) {
    }
}
