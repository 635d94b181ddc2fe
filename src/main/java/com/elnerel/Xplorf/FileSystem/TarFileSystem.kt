/*
 * Presents a tar archive that is stored in another file system as a read-only, browsable tree. On
 * the first listing, readArchive scans the archive one header at a time and builds directory, file
 * and link entries under rootDir through addEntry and getOrCreateDir, recording each file's data
 * offset; resolveLinks then binds each link to its target. listDirectory hands out copies of the
 * cached children. openInputStreamAt reopens the archive at an entry's stored offset and caps the
 * stream at the entry's size.
 */
package com.elnerel.Xplorf.FileSystem

import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.ArchiveDirEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.LinkEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.ralrevel.LimitedInputStream
import com.selrevan.util.afterLastSlash
import com.selrevan.util.getParentPath
import com.selrevan.util.readFully
import com.selrevan.util.skipFully
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class TarFileSystem(fs: BaseFileSystem, fullPath: String, size: Long) : ReadOnlyFileSystem(fs.app, R.drawable.le_tar) {
	override val displayName: String = "tar"
	private val name = "tar"

	override val scheme get() = name

	private var loaded = false
	private val archive = FileEntry(fs).apply { setSize(size); setPath(fullPath) }
	private val rootDir = TarRootDir(this, 0)

	override fun getUid(le: ListEntry) = buildUri(le, path = archive.uidString)
	@Throws(IOException::class)
	override fun openInputStreamAt(le: ListEntry, offset: Int): InputStream = synchronized(this) {
		// Only entries that carry a data offset can be read; a link whose target was not found has
		// offset -1 and is rejected.
		val o = when (le) {
			is DataOffsetSource -> le.offset.takeIf{ it != -1L } ?: throw IOException("Invalid file")
			else -> throw IOException()
		}
		val st = openStream(o)
		// Capping the stream at the entry size makes reads stop at the end of this entry's data
		// instead of running into padding and the next header.
		LimitedInputStream(st, le.size)
	}

	override fun getDisplayPath(le: ListEntry): String {
		if (le is TarRootDir)
			return super.getDisplayPath(le)
		val p = le.parentDir
		val displayPath = p?.fileSystem?.getDisplayPath(p)
		return "$displayPath/${le.name}"
	}

	override fun listDirectory(lister: DirListing) {
		val parentDir = lister.parentDir
		try {
			// Read errors are reported to the lister, but the listing still goes ahead with
			// whatever part of the tree was built.
			readArchive()
		} catch (e: IOException) {
			e.printStackTrace()
			lister.handleListingError(e)
		}
		if (parentDir is TarRootDir)
			app.logEvent("Tar", null)

		val children = (parentDir as TarDirChildren).entries
		lister.ensureCapacity(children.size)
		for (le in children) {
			val name = le.name
			if (name.isEmpty())
				continue
			val copy = le.copy()
			(copy as? DirEntry)?.let { it.isExpanded = false }
			copy.busy = name[0] == '.'
			lister.addEntry(copy)
		}
	}

	@Synchronized
	@Throws(IOException::class)
	private fun readArchive() {
		if (loaded) return
		loaded = true
		rootDir.entries.clear()
		val buf = BufferedInputStream(openStream(0))
		try {
			val header = ByteArray(TarHeader.BLOCK_SIZE * 4)
			var offset: Long = 0

			while (true) {
				buf.readFully(header, 0, TarHeader.BLOCK_SIZE)

				// Check if the entry block is all NULs
				var allNuls = true
				var i = 0
				while (i < TarHeader.BLOCK_SIZE && allNuls) {
					if (header[i].toInt() != 0)
						allNuls = false
					i++
				}
				// An all-zero block marks the end of the archive.
				if (allNuls)
					break

				val hdr = TarHeader(header)

				val startOffset = offset + TarHeader.BLOCK_SIZE
				if (hdr.size < 0) {
					App.log("Tar: corrupted archive, entry beyond size: ${hdr.name}")
					break
				}

				var name = hdr.name
				// Leading "./" segments are dropped, so "././a/b" becomes "a/b".
				while (name.startsWith("./"))
					name = name.substring(2)

				if (hdr.isDirectory) {
					// A trailing slash is trimmed, so "docs/" is added as "docs"; directories are
					// stored with offset -1.
					if (name.endsWith("/")) name = name.substring(0, name.length - 1)
					addEntry(name, 0, hdr.modTime, -1, null)
				} else if (hdr.isUstar || hdr.typeFlag < '3') {
					// Types '0' and '7' become plain files at their data offset, while '1' and '2'
					// are hard and symbolic links whose targets are resolved after parsing.
					when (hdr.typeFlag) {
						'7', '0' -> {
							addEntry(name, hdr.size, hdr.modTime, startOffset, null)
						}
						'1', '2' -> {
							if (hdr.linkName.isNotEmpty())
								addEntry(name, hdr.size, hdr.modTime, startOffset, hdr.linkName)
							else
								App.log("Tar: empty link: ${hdr.name}")
						}
						else -> App.log("Tar: ${hdr.name}unsupported linkFlag: ${hdr.typeFlag}")
					}
				}

				// Data and padding are skipped for every header, including unsupported types, so
				// that the stream lands on the next header. For example, a header at 0 with size
				// 1000 ends its data at 1512; 1512 % 512 = 488, so 24 more bytes bring the offset
				// to 1536.
				buf.skipFully(hdr.size)
				offset = startOffset + hdr.size
				val r = (offset % TarHeader.BLOCK_SIZE).toInt()
				if (r > 0) {
					val skip = TarHeader.BLOCK_SIZE - r
					buf.skipFully(skip)
					offset += skip.toLong()
				}
			}
		}
		catch (e: EOFException) {
			e.printStackTrace()
		} finally {
			buf.close()
			// Links are resolved in finally, so they get their targets even when parsing stopped
			// early at EOF.
			resolveLinks(rootDir)
		}
	}

	/**
	 * Recursively marks empty directories as not expandable. It also binds each link to a target
	 * found relative to the link's own directory and copies the target's size; an unknown target
	 * leaves size -1 and offset -1.
	 */
	private fun resolveLinks(dir: DirEntry) {
		val children = (dir as? TarDirChildren)?.entries ?: return
		for (e in children) {
			when (e) {
				is TarDirEntry -> {
					if(e.entries.isEmpty())
						e.isExpandable = false
					else
						resolveLinks(e)
				}
				is TarLinkEntry -> {
					val targetFile = findEntry(dir, e.target)
					if (targetFile != null) {
						e.setSize(targetFile.size)
						e.targetSource = targetFile as DataOffsetSource
					} else {
						e.setSize(-1)
					}
				}
			}
		}
	}

	/**
	 * Resolves a slash-separated path one segment at a time from dir. ".." climbs to the parent
	 * and gives null above the root, "." stays in place, and any other name descends via
	 * searchChild.
	 */
	private fun findEntry(dir: DirEntry, _path: String): FileEntry? {
		val slashIdx = _path.indexOf('/')
		if (slashIdx != -1) {
			val segment = _path.substring(0, slashIdx)
			val rest = _path.substring(slashIdx + 1)
			return when (segment) {
				".." -> findEntry(dir.parentDir ?: return null, rest)
				"." -> findEntry(dir, rest)
				else -> searchChild(dir, segment, rest)
			}
		}
		return searchChild(dir, _path, null)
	}

	/**
	 * Takes the first child with a matching name. A final segment must be a FileEntry and an inner
	 * segment a DirEntry; otherwise the result is null.
	 */
	private fun searchChild(dir: DirEntry, name: String, rest: String?): FileEntry? {
		val children = (dir as TarDirChildren).entries
		for (c in children) {
			if (c.name != name)
				continue
			return when {
				rest == null -> c as? FileEntry
				c is DirEntry -> findEntry(c, rest)
				else -> null
			}
		}
		return null
	}

	/**
	 * Walks _path from dir and creates any missing TarDirEntry on the way; for example, "a/b"
	 * under the root creates "a" with prefix "" and then "b" under it. A null path returns dir
	 * itself.
	 */
	private fun getOrCreateDir(dir: DirEntry, _path: String?): DirEntry {
		if (_path == null)
			return dir
		val slashIdx = _path.indexOf('/')
		val name = if (slashIdx != -1) _path.substring(0, slashIdx) else _path
		val rest = if (slashIdx != -1) _path.substring(slashIdx + 1) else null

		val children = (dir as TarDirChildren).entries
		val nextDir = children.firstOrNull { it.name == name && it is TarDirEntry } as? TarDirEntry
			?: TarDirEntry(this, dir.lastModified).apply {
				pathPrefix = if (dir is TarRootDir) "" else dir.fullPath + '/'
				this.name = name
				children += this
				dir.isExpandable = true
			}
		return getOrCreateDir(nextDir, rest)
	}

	/**
	 * Splits _path into parent and name, so "docs/x.txt" gives parent "docs" and name "x.txt". It
	 * then makes sure the parent chain exists and appends the new entry to that directory.
	 */
	private fun addEntry(_path: String, size: Long, time: Long, offset: Long, linkName: String?) {
		val entryParent = getParentPath(_path)
		val name = afterLastSlash(_path)
		val dir = getOrCreateDir(rootDir, entryParent)
		dir.isExpandable = true

		val e = when {
			offset == -1L -> {
				if (getOrCreateDir(rootDir, _path).isEnabled2)
					return
				TarDirEntry(this, time)
			}
			else -> (if (linkName != null) TarLinkEntry(this, linkName) else TarFileEntry(this, offset)).apply {
				setSize(size)
				this.name = name
				resolveMimeType()
				setTime(time)
			}
		}
		e.apply {
			this.name = name
			pathPrefix = entryParent?.run { "$this/" } ?: ""
		}
		(dir as TarDirChildren).entries += e
	}

	override fun createRootEntry(l: Long) =
		(rootDir.copy() as ArchiveDirEntry).also { it.setLength(l) }

	override fun getRelativePath(le: ListEntry, dir: DirEntry) =
		if (dir is TarRootDir) {
			le.path
		} else
			super.getRelativePath(le, dir)

	private fun openStream(offset: Long) = archive.openStreamAt(offset)

	private interface TarDirChildren {
		val entries: EntryList
	}

	/**
	 * Implemented by files and links; an offset of -1 means there is no readable data.
	 */
	private interface DataOffsetSource {
		val offset: Long
	}

	private class TarRootDir(fs: ArchiveFileSystem, time: Long) : ArchiveDirEntry(fs, time), TarDirChildren {
		init {
			applyRootChange(fs.rootChange)
		}

		override val entries = EntryList()
	}

	private class TarFileEntry(fs: BaseFileSystem, override val offset: Long): FileEntry(fs), DataOffsetSource

	private class TarDirEntry(fs: BaseFileSystem, time: Long): DirEntry(fs, time), TarDirChildren {
		override val entries = EntryList()
	}


	/**
	 * Takes its target's offset once resolveLinks sets targetSource; before that, or when there is
	 * no target, the offset is -1.
	 */
	private class TarLinkEntry(fs: BaseFileSystem, ln: String): LinkEntry(fs, ln, ln), DataOffsetSource {
		var targetSource: DataOffsetSource? = null

		override val offset get() = targetSource?.offset ?: -1
	}

	/**
	 * Parses one 512-byte header block using the standard tar field layout; fields that aren't
	 * needed are read and then discarded.
	 */
	private class TarHeader(buf: ByteArray) {
		val name: String
		val size: Long
		val modTime: Long
		val typeFlag: Char
		val linkName: String
		val isUstar: Boolean
		val devMinor: Int

		init {
			var fullName = readString(buf, 0, 100) // 100
			readNumber(buf, 100, 8) // mode 8
			readNumber(buf, 108, 8) // uid 8
			readNumber(buf, 116, 8) // gid 8
			size = readNumber(buf, 124, 12) // 12
			modTime = readNumber(buf, 136, 12) * 1000 // 12
			readNumber(buf, 148, 8) // check sum = 8
			typeFlag = buf[156].toChar()
			linkName = readString(buf, 157, 100) // 100
			isUstar = ("ustar" == readString(buf, 257, 8)) // magic = 8

			if (isUstar) {
				readString(buf, 265, 32) // user name
				readString(buf, 297, 32) // group name
				readNumber(buf, 329, 8) // devMajor = 8
				devMinor = readNumber(buf, 337, 8).toInt() // 8
				// In ustar headers a non-empty prefix is joined to the name with '/', so prefix
				// "src/main" and name "a.kt" give "src/main/a.kt".
				val prefix = readString(buf, 345, 155)  // 155 // Get full path name
				if (prefix.isNotEmpty())
					fullName = (if (!prefix.endsWith("/")) "$prefix/" else prefix) + fullName
			} else {
				devMinor = 0
			}
			name = fullName
		}

		val isDirectory get() = typeFlag == '5' || name.endsWith("/")

		override fun toString() = name

		companion object {
			const val BLOCK_SIZE = 512

			/**
			 * Reads bytes up to maxLen or up to the first NUL, whichever comes first, and decodes
			 * them as ISO-8859-2.
			 */
			private fun readString(bs: ByteArray, index: Int, maxLen: Int): String {
				var stringEnd = 0
				while (stringEnd < maxLen && bs[index + stringEnd] != 0.toByte())
					stringEnd++
				var r = ""
				try {
					r = String(bs, index, stringEnd, Charset.forName("ISO-8859-2"))
				} catch (ignored: UnsupportedEncodingException) {
				}
				return r
			}

			/**
			 * Parses an octal field by skipping leading spaces and zeros, then adding up digits
			 * until a NUL or a space. For example, "0000644 " gives 6*64 + 4*8 + 4 = 420.
			 */
			private fun readNumber(bs: ByteArray, i: Int, len: Int): Long {
				var lastIsSpace = true
				var r = 0L
				for (idx in 0 until len) {
					val nv = bs[i + idx]
					if (nv == 0.toByte())
						break
					if (nv == ' '.toByte() || nv == '0'.toByte()) {
						if (lastIsSpace)
							continue
						if (nv == ' '.toByte())
							break
					}
					r = (r shl 3) + (nv - '0'.toByte())
					lastIsSpace = false
				}
				return r
			}
		}
	}
}
