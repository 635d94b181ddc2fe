package com.elnerel.Xplorf.entry

import com.elnerel.Xplorf.FileSystem.BaseFileSystem

/**
 * A symbolic link shown as a file named name and pointing to target.
 */
open class LinkEntry(fs: BaseFileSystem, name: String, override val target: String) : FileEntry(fs), SymbolicLinkFile {
	init {
		this.name = name
	}
}
