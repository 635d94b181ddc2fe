/*
 * Gives Glide a cache key and a data fetcher for each list entry, and reports whether that entry's
 * data is local or remote. Concrete subclasses supply `buildFetcher` and the fetcher's loading.
 */
package com.elnerel.Xplorf

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader.LoadData
import com.bumptech.glide.signature.ObjectKey
import com.elnerel.Xplorf.entry.BaseEntry
import com.elnerel.Xplorf.entry.ListEntry

abstract class EntryLoader<T : BaseEntry, Y> : ModelLoaderBase<T, Y>() {

    override fun buildLoadData(le: T, width: Int, height: Int, options: Options): LoadData<Y> {
        // The cast throws `ClassCastException` unless the entry is a `ListEntry` at runtime.
        le as ListEntry
        // A file at 200x150 gets a key ending `[200x150]`, so each target size, and any change in
        // size or modification time, gets its own cache entry.
        val cacheKey = "${le.onBind().typeName}:${le.path2}:${le.size}:${le.lastModified}[${width}x${height}]"

        return LoadData(ObjectKey(cacheKey), buildFetcher(le, width, height))
    }

    abstract class EntryFetcher<Y>(src: BaseEntry) : ModelFetcher<BaseEntry, Y>(src) {
        override fun getDataSource(): DataSource {
            val le = model as ListEntry
            // File systems that support search count as `REMOTE`, and all others as `LOCAL`.
            return if (le.onBind().supportsSearch()) DataSource.REMOTE else DataSource.LOCAL
        }
    }
}
