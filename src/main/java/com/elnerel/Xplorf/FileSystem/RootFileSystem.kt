package com.elnerel.Xplorf.FileSystem

import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.ralrevel.MimeTypes
import com.selrevan.util.skipFully
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Device paths the app can't open itself, reached through a root shell: every operation runs one
 * command with "su -c" (stat, cat, mkdir, mv, rm) and reads or feeds its standard streams.
 */
class RootFileSystem(app: App) : LocalFileSystem(app) {

	override val typeName: String get() = "Root"

	private fun quote(path: String) = "'" + path.replace("'", "'\\''") + "'"

	private fun start(cmd: String): Process = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))

	/** Runs cmd as root and returns its output; a non-zero exit status fails with the error text. */
	@Throws(IOException::class)
	private fun run(cmd: String): String {
		val p = start(cmd)
		p.outputStream.close()
		val out = p.inputStream.bufferedReader().readText()
		val err = p.errorStream.bufferedReader().readText()
		if (p.waitFor() != 0) throw IOException(err.trim().ifEmpty { "Failed: $cmd" })
		return out
	}

	private fun succeeds(cmd: String): Boolean = try {
		run(cmd)
		true
	} catch (e: IOException) {
		false
	}

	/** Reads the file at path. */
	fun openInputStream(path: String): InputStream {
		val p = start("cat ${quote(path)}")
		p.outputStream.close()
		return object : FilterInputStream(p.inputStream) {
			override fun close() {
				super.close()
				p.destroy()
			}
		}
	}

	override fun openInputStreamAt(le: ListEntry, offset: Int): InputStream =
		openInputStream(le.path).also { it.skipFully(offset.toLong()) }

	/** Writes through "cat >"; closing waits for the copy to finish and reports its failure. */
	override fun createNewOutputStream(le: ListEntry, newName: String?, length: Long, lastModified: Long?): OutputStream {
		val path = newName?.let { le.childPath(it) } ?: le.path
		val p = start("cat > ${quote(path)}")
		return object : FilterOutputStream(p.outputStream) {
			override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

			override fun close() {
				super.close()
				val err = p.errorStream.bufferedReader().readText()
				if (p.waitFor() != 0) throw IOException(err.trim().ifEmpty { "Can't write $path" })
				if (lastModified != null) succeeds("touch -d @${lastModified / 1000} ${quote(path)}")
			}
		}
	}

	/**
	 * Lists a folder with stat, one line per entry: type, size, modification time in seconds and
	 * name, separated by '/', which no name holds.
	 */
	override fun listDirectory(lister: DirListing) {
		val dir = lister.parentDir.path.ifEmpty { "/" }
		val out = run("cd ${quote(dir)} && stat -c '%F/%s/%Y/%n' .[!.]* ..?* * 2>/dev/null; true")
		for (line in out.lineSequence()) {
			if (lister.isCancelled) break
			val f = line.split('/', limit = 4)
			if (f.size < 4 || f[3].isEmpty()) continue
			val time = (f[2].toLongOrNull() ?: 0) * 1000
			val le = if (f[0] == "directory") DirEntry(this, time) else FileEntry(this).apply {
				setSize(f[1].toLongOrNull() ?: -1)
				setTime(time)
				setMimeType(MimeTypes.INSTANCE.mimeForFileName(f[3]))
			}
			lister.addNamedEntry(le, f[3])
		}
	}

	override fun fileExists(path: String): Boolean = succeeds("test -e ${quote(path)}")

	override fun exists2(parentDir: DirEntry, name: String): Boolean = fileExists(parentDir.childPath(name))

	/** Makes sure the folder exists, creating it and its parents. */
	override fun isDirectory2(path: String): Boolean = succeeds("mkdir -p ${quote(path)}")

	override fun createDirectory(parentDir: DirEntry, name: String): DirEntry {
		val path = parentDir.childPath(name)
		run("mkdir ${quote(path)}")
		return DirEntry(this, System.currentTimeMillis()).also { it.setPath(path) }
	}

	override fun renameFile(srcPath: String, dstPath: String): Boolean = succeeds("mv ${quote(srcPath)} ${quote(dstPath)}")

	override fun renameEntry(le: ListEntry, newName: String): Boolean =
		renameFile(le.path, le.pathPrefix + newName).also { if (it) le.name = newName }

	override fun moveTo(le: ListEntry, newParent: DirEntry, rename: String?): Boolean =
		renameFile(le.path, newParent.childPath(rename ?: le.name))

	/** Deletes the file or folder at path; there is no recycle bin under root. */
	/** Sets the modification time (ms) of the file at path; a missing file is made only when create is set. */
	fun setFileTime(path: String, time: Long, create: Boolean): Boolean =
		succeeds("touch ${if (create) "" else "-c "}-m -d @${time / 1000} ${quote(path)}")

	override fun setWritable(path: String, writable: Boolean): Boolean = succeeds("rm -rf ${quote(path)}")

	override fun delete2(le: ListEntry, apply: Boolean): Boolean = setWritable(le.path, apply)

	/** Modification time of the file at path, or -1. */
	override fun getFileSize(path: String): Long = try {
		run("stat -c %Y ${quote(path)}").trim().toLong() * 1000
	} catch (e: Exception) {
		-1
	}
}
