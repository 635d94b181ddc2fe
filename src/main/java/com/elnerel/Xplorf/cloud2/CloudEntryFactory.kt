/*
 * Function object that builds a new MegaCoServer from a given CloudFileSystem and Uri.
 */
package com.elnerel.Xplorf.cloud2

import android.net.Uri
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem

object CloudEntryFactory: (CloudFileSystem, Uri) -> MegaCoServer {
	override fun invoke(fs: CloudFileSystem, uri: Uri) = MegaCoServer(fs, uri)
}
