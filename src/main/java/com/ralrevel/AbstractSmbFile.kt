/*
 * Base for SMB entries addressed by a slash-separated path whose first segment is the share. It
 * derives the entry's name, share and in-share path from that one string, and it refuses moves
 * across shares.
 */
package com.ralrevel

import java.io.IOException

abstract class AbstractSmbFile protected constructor(
    protected val context: SmbSession
    , protected val path: String
) : Entry
{
    // True for a bare share name such as "docs".
    protected val isTopLevel: Boolean = !path.contains('/')
    // Text after the last '/', e.g. "docs/a/b.txt" gives "b.txt".
    override fun getName(): String = path.substring(path.lastIndexOf('/') + 1)

    protected val baseName: String
        get() = PathUtils.extractName(path)

    protected val parentPath: String
        get() = PathUtils.extractParent(path)

    @Throws(IOException::class)
    protected fun ensureSameShare(dstPath: String) {
        // Compares first segments: "docs/a" against "docs/b" passes, while "docs/a" against
        // "pics/a" throws.
        if (parentPath != PathUtils.extractParent(dstPath)) {
            throw IOException("Can't move file to different share")
        }
    }

    protected companion object PathUtils {

        // Part before the first '/', or the whole path if there is none.
        fun extractParent(path: String): String {
            val index = path.indexOf('/')
            return if (index == -1) path else path.substring(0, index)
        }

        // Part after the first '/', with '\' as separator.
        fun extractName(path: String): String {
            val index = path.indexOf('/')
            // E.g. "docs/a/b.txt" yields "a\b.txt".
            return if (index == -1) "" else path.substring(index + 1).replace('/', '\\')
        }
    }
}
