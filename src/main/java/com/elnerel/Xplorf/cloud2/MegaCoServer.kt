package com.elnerel.Xplorf.cloud2

import android.net.Uri
import com.elnerel.Xplorf.FileSystem.net.CloudFileSystem

/**
 * A saved MEGA server: its file system and address. The MEGA protocol itself is not in the tree,
 * so this holds only what the factory and SetFragmentAction use.
 */
class MegaCoServer(val fileSystem: CloudFileSystem, uri: Uri) {
	var uri: Uri = uri
		private set

	fun applyUri(uri: Uri) {
		this.uri = uri
	}
}
