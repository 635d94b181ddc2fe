/*
 * Wraps an open file id on an SmbConnection and forwards rename, set-information, flush, close and
 * query calls to that connection, each keyed by the same fileId. Rename encodes its request
 * through the nested Encodable and sends it via the generic set-information call. Close runs the
 * connection's closeFile at most once per handle.
 */
package app.smb.share

import smb.protocol.Encodable
import smb.protocol.FileAllInfo
import smb.protocol.FileInfoClass
import smb.protocol.SmbBuffer
import smb.protocol.smb2.FileId
import java.io.Closeable
import java.io.IOException

abstract class SmbFileHandle(
    val fileId: FileId,
    val share: SmbConnection,
    fileName: String,
) : Closeable {
    private var closed = false

    @Throws(IOException::class)
    fun rename(newName: String, replaceIfExists: Boolean) {
        classSetFileInformation(
            InformationToRename(replaceIfExists, 0L, newName),
            FileInfoClass.FileRenameInformation
        )
    }

    @Throws(IOException::class)
    fun classSetFileInformation(information: Encodable, fileInfoType: FileInfoClass) {
        share.setFileInformation(fileId, information, fileInfoType)
    }

    /**
     * Closes the handle and frees its share resources.
     */
    @Throws(IOException::class)
    override fun close() {
        if (closed)
            return
        // Set before closeFile runs, so a later close returns early even if the first one threw.
        closed = true
        return share.closeFile(fileId)
    }

    @Throws(IOException::class)
    fun flush() {
        share.flushFile(fileId)
    }

    /**
     * Returns file information matching the `FileAllInformation` structure.
     */
    @Throws(IOException::class)
    fun getFileInformation(): FileAllInfo {
        return FileAllInfo(share.queryFileInformation(fileId, FileInfoClass.FileAllInformation))
    }

    private class InformationToRename(
        private val replaceIfExists: Boolean,
        private val offset: Long,
        private val fileName: String
    ) : Encodable {
        override fun write(buf: SmbBuffer) {
            // Layout: one flag byte, seven skipped bytes, an 8-byte offset (0 from rename), a
            // 4-byte name length, then the encoded name.
            buf.writeByte(if (replaceIfExists) 0x01 else 0x00)
            buf.skip(7)
            buf.writeLong(offset)
            // Writes the char count times two, so "a.txt" gives 10.
            buf.writeInt(fileName.length * 2)
            buf.writeBytes(*fileName.toByteArray(SmbBuffer.UTF16))
        }

    }

}
