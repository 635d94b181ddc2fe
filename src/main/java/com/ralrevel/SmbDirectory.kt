package com.ralrevel

import jcifs.smb.SmbFile
import java.io.IOException

class SmbDirectory(ctx: SmbSession, path: String, smb: SmbFile?) : HandleEntry(ctx, path, smb), DirectoryEntry
{
    val type: Int
        @Throws(IOException::class)
        get() = openFile().type

    @Throws(IOException::class)
    override fun mkdir() {
        openFile().mkdir()
    }

    @Throws(IOException::class)
    override fun exists(): Boolean
    {
        if (!super.exists()) return false
        if (!openFile().isDirectory) return false
        return true
    }

    @Throws(IOException::class)
    override fun listChildren(): List<Entry>
    {
        // Named pipes and printers are left out, so the result may be shorter than the listing.
        val contents = openFile().listFiles()
        val result = ArrayList<Entry>(contents.size)
        // Children of the top level get no leading slash; others are joined with "/".
        val dir = if (!path.isEmpty()) path + "/" else path
        for (s in contents)
        {
            // Skip printers and named pipes
            if (s.type == SmbFile.TYPE_PRINTER) continue
            if (s.type == SmbFile.TYPE_NAMED_PIPE) continue
            val file = when
            {
                // Directory names carry one trailing character that is dropped
                s.isDirectory -> SmbDirectory(context, dir + s.name.substring(0, s.name.length - 1), smb = s)
                else  -> HandleFile(context, dir + s.name, s)
            }
            result.add(file)
        }
        return result
    }

    // Returns 1 when a visible child exists or the directory can't be read,
    // 2 when all children are hidden and 0 when the directory is empty.
    override fun probeChildren(): Int
    {
        // At the server root the probe is skipped.
        if (path.isEmpty()) return 1
        try {
            var hasHidden = false
            for (s in openFile().listFiles()) {
                // An entry is hidden if it has the hidden attribute, or if its name ends with "$".
                if (!s.isHidden && !s.name.trimEnd('/').endsWith("$")) return 1
                hasHidden = true
            }
            return if (hasHidden) 2 else 0
        } catch (e: IOException) {
            // an unreadable directory is reported as having children
            return 1
        }
    }

    override fun getFullPath(): String
    {
        val url = super.getFullPath()
        // Non-root URLs end with "/" so they name a directory.
        return if (!path.isEmpty())
            "$url/" else url
    }
}
