package com.elnerel.Xplorf.entry

/**
 * An entry that is a symbolic link; target is the path it points to.
 */
interface SymbolicLinkFile {
	val target: String
}
