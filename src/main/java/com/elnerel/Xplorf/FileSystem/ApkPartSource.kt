/*
 * Adapts a ListEntry into an APK install source by passing its name, size and stream straight
 * through.
 */
package com.elnerel.Xplorf.FileSystem

import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.ops.ApkInstallOperation
import java.io.IOException
import java.io.InputStream

class ApkPartSource internal constructor(private val entry: ListEntry) : ApkInstallOperation.ApkSource {
	override fun getName(): String = entry.name
	override fun getSize(): Long = entry.size
	@Throws(IOException::class)
	override fun openStream(): InputStream = entry.openStream()
}
