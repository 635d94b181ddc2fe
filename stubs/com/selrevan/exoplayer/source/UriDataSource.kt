// Stands in for the missing player engine (com.selrevan.exoplayer): a DataSource over a content
// or file URI, read through the ContentResolver.
package com.selrevan.exoplayer.source

import android.content.Context
import android.net.Uri
import com.selrevan.exoplayer.DataSource
import com.selrevan.exoplayer.DataSpec
import com.selrevan.util.skipFully
import java.io.IOException
import java.io.InputStream

class UriDataSource(private val context: Context, private val uri: Uri, private val userAgent: String) : DataSource {
    private var stream: InputStream? = null

    override fun getUri(): String = uri.toString()

    override fun open(dataSpec: DataSpec): Long {
        val s = context.contentResolver.openInputStream(uri) ?: throw IOException("Can't open $uri")
        stream = s
        s.skipFully(dataSpec.position)
        return -1
    }

    override fun read(bArr: ByteArray, i: Int, i2: Int): Int = stream!!.read(bArr, i, i2)

    override fun close() {
        stream?.close()
        stream = null
    }
}
