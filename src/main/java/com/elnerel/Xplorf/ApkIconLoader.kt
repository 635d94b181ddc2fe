/*
 * Supplies Glide with app icons for list entries that are APK files or installed apps. The loader
 * claims entries whose isApk() is true and hands each one to a fetcher. For entries on a local
 * file system, the fetcher gets PackageInfo either from AppFileSystem for installed apps or by
 * parsing the archive at the entry's path. It then loads the icon through the PackageManager, and
 * reports a null drawable rather than a failure when no icon can be produced.
 */
package com.elnerel.Xplorf

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.elnerel.Xplorf.FileSystem.AppFileSystem
import com.elnerel.Xplorf.FileSystem.LocalFileSystem
import com.elnerel.Xplorf.entry.BaseEntry
import com.elnerel.Xplorf.entry.ListEntry

class ApkIconLoader : EntryLoader<BaseEntry,Drawable>() {
    override fun handles(entry: BaseEntry): Boolean = entry.isApk()

    override fun buildFetcher(model: BaseEntry,width: Int,height: Int): DataFetcher<Drawable> = ApkIconFetcher(model)

    private class ApkIconFetcher(entry: BaseEntry) : EntryFetcher<Drawable>(entry) {
        override fun getDataClass(): Class<Drawable> = Drawable::class.java
        override fun getDataSource(): DataSource = DataSource.LOCAL

        override fun loadData(priority: Priority,callback: DataFetcher.DataCallback<in Drawable>) {
            try {
                var icon: Drawable? = null
                // A model that is not a ListEntry throws here and is reported through
                // onLoadFailed.
                val e = model as ListEntry
                val fs = e.resolveFileSystem()
                if (e.resolveFileSystem() is LocalFileSystem) {
                    val path = e.path
                    val pm = e.app.packageManager
                    val isApp = fs is AppFileSystem
                    val pi = if (isApp) AppFileSystem.companion.getPackageInfo(e)
                        else pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES)

                    if (pi != null) {
                        val ai = pi.applicationInfo
                        // An archive parsed from a file has no source paths; pointing them at the
                        // file lets loadIcon read the icon from the archive's own resources.
                        if (!isApp) {
                            ai.sourceDir = path
                            ai.publicSourceDir = path
                        }
                        try {
                            icon = ai.loadIcon(pm)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
                callback.onDataReady(icon)
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            }
        }
    }
}
