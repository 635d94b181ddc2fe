/*
 * Adapts list entries into Glide input streams. EntryStreamLoader accepts an entry unless its
 * stream is unavailable and builds one StreamFetcher per request. The fetcher opens the stream in
 * loadData, keeps it, and closes it in cleanup.
 */
package com.elnerel.Xplorf

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.elnerel.Xplorf.entry.BaseEntry
import com.elnerel.Xplorf.entry.ListEntry
import java.io.InputStream

class EntryStreamLoader : EntryLoader<BaseEntry, InputStream>() {
    override fun buildFetcher(src: BaseEntry, width: Int, height: Int) = StreamFetcher(src)
    override fun handles(le: BaseEntry) = !le.isStreamUnavailable()

    class StreamFetcher(le: BaseEntry) : EntryLoader.EntryFetcher<InputStream>(le) {
        private var stream: InputStream? = null

        override fun getDataClass() = InputStream::class.java
        override fun cleanup() {
            stream?.close()
        }

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            try {
                // The cast fails for entries that are not a ListEntry, and that failure reaches
                // Glide through onLoadFailed, like any open error.
                val le = model as ListEntry
                val s = le.onBind().openInputStreamAt(le, 2)
                stream = s
                callback.onDataReady(s)
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            }
        }
    }
}
