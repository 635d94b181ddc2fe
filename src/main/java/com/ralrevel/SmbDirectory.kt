package com.ralrevel

import util.v
import java.io.IOException

class SmbDirectory(ctx: SmbSession, path: String, smb: v?) : Id3TagsPage(ctx, path, smb), SmbDirectoryEntry
{
    override val type: Int
        @Throws(IOException::class)
        get() = smbFile.b()

    @Throws(IOException::class)
    override fun create() {
        smbFile.L()
    }

    @Throws(IOException::class)
    override fun exists(): Boolean
    {
        if (!super.exists()) return false
        if (!smbFile.C()) return false
        return true
    }

    @Throws(IOException::class)
    override fun listFiles(): List<SmbEntry>
    {
        // Entries of types 5 and 6 are left out, so the result may be shorter than the listing.
        val contents = smbFile.J()
        val result = ArrayList<SmbEntry>(contents.size)
        // Children of the top level get no leading slash; others are joined with "/".
        val dir = if (!path.isEmpty()) path + "/" else path
        for (s in contents)
        {
            // Skip entries of types 6 and 5
            if (s.x() == 6) continue
            if (s.x() == 5) continue
            val file = when
            {
                // Directory names carry one trailing character that is dropped
                s.C() -> SmbDirectory(context, dir + s.s().substring(0, s.s().length - 1), smb = s)
                else  -> SmbFile(context, dir + s.s(), s)
            }
            result.add(file)
        }
        return result
    }

    override fun getUrl(): String
    {
        val url = super.getUrl()
        // Non-root URLs end with "/" so they name a directory.
        return if (!path.isEmpty())
            "$url/" else url
    }
}
