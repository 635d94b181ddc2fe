/*
 * Presents an SQLite database as a read-only browsable tree: the root lists tables and views, a
 * table lists its schema text and its rows, and a row lists one value entry per column.
 * listDirectory chooses what to list from the type of the parent entry, and ensureOpen first opens
 * the database read-only in place, or from a temporary copy when that fails. Every entry reads
 * through the shared database handle, re-querying on each bind or stream open. The root entry
 * counts the panes showing it and closes the handle and deletes the copy when the last pane goes
 * away.
 */
package com.elnerel.Xplorf.FileSystem

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import android.widget.ImageView
import com.selrevan.util.afterLastSlash
import com.selrevan.util.findText
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.ArchiveListEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.LevelStyle
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.ListEntryBase
import com.elnerel.Xplorf.pane.ListItemFactory
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemHolder
import com.elnerel.Xplorf.utils.MediaUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.min

class DbFileSystem(app: App, fullPath: String) : ArchiveFileSystem(app, R.drawable.le_db) {
	override val typeId: String = "sqlite"
	override val displayName: String = "SQLite database"

	private val dbPath = fullPath
	private var tempFile: File? = null
	/**
	 * Null until ensureOpen succeeds and again after the last pane closes, so every reader must
	 * handle null.
	 */
	var database: SQLiteDatabase? = null

	/**
	 * Number of panes showing the root; the database is closed when it returns to 0.
	 */
	private var openCount = 0
	private var opened = false
	/**
	 * Source file size recorded when the temporary copy was made, or -1 for a non-local source;
	 * ensureOpen compares it against the current size to spot a changed file.
	 */
	private var dbVersion: Long = 0

	private fun deleteTempFile() {
		tempFile?.delete()
		tempFile = null
	}

	private class SchemaEntry(fs: DbFileSystem, private val summary: String)
		: DbValueEntry(fs, "sql", null) {

		/**
		 * Fixed sort index, so the schema entry keeps its place relative to the row entries.
		 */
		override val sortIndex: Int = 20

		init { setMimeType("text/plain") }
		override fun readText(): String = summary
		override fun openStream2(): InputStream = readText().toByteArray().inputStream()
	}

	private class DbColumnEntry(fs: DbFileSystem, row: DbRowEntry, private val columnIndex: Int, name: String, typeName: String?)
		: DbValueEntry(fs, name, typeName) {

		private val isBlob = typeName.equals("blob", true)

		/**
		 * Earlier columns get larger values: column 0 gives 127 and column 5 gives 122, while
		 * column 127 and beyond all give 0.
		 */
		override val sortIndex: Int = 127 - min(127, columnIndex)

		private val rowQuery: String get() = (parent as DbRowEntry).buildSelectAll()

		/**
		 * Blob sizes come from a length() query, not from loading the bytes; a failing query
		 * leaves the size unset. Blobs get no MIME type and other columns get text/plain.
		 */
		init {
			if (isBlob) try {
				setSize(blobSize(fs, row, name).toLong())
			} catch (e: SQLException) {
				e.printStackTrace()
			}
			setMimeType(if (isBlob) null else "text/plain")
		}

		/**
		 * Shows the size for blobs instead of their bytes. An SQL NULL shows as "null", an
		 * unreadable value as "?", and a missing row or closed database gives null.
		 */
		override fun readText(): String? {
			return (fileSystem as DbFileSystem).database?.rawQuery(rowQuery, null)?.use { c ->
				if (c.moveToFirst()) {
					if (isBlob) "[blob] " + MediaUtils.formatFileSize(fileSystem.app, size)
					else try { c.getString(columnIndex) ?: "null" } catch (e: Exception) { "?" }
				} else null
			}
		}

		/**
		 * Tries the value as a blob first and then as text bytes. A missing row yields an empty
		 * stream, while a closed database or two failed reads end in IOException.
		 */
		@Throws(IOException::class)
		override fun openStream2(): InputStream {
			try {
				(fileSystem as DbFileSystem).database?.rawQuery(rowQuery, null)?.use { c ->
					var data: ByteArray? = null
					var failed = false

					if (c.moveToFirst()) {
						c.getColumnIndex(name2)
						try {
							data = c.getBlob(columnIndex)
						} catch (e: Exception) {
							try {
								data = c.getString(columnIndex).toByteArray()
							} catch (e: Exception) {
								e.printStackTrace()
								failed = true
							}
						}
					}
					if (!failed)
						return ByteArrayInputStream(data ?: ByteArray(0))
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
			throw IOException("Can't query DB column")
		}

		companion object {
			/**
			 * Returns -1 for an SQL NULL and 0 when the row or the database is missing.
			 */
			private fun blobSize(fs: DbFileSystem, row: DbRowEntry, col: String): Int =
				row.buildSelect("length(${quoteName(col)})").let { q ->
					fs.database?.rawQuery(q, null)?.use { c ->
						if (c.moveToFirst()) {
							if (c.isNull(0))
								-1
							else
								c.getInt(0)
						} else
							0
					} ?: 0
				}
		}
	}

	/**
	 * A row is addressed by its _id value when the table has that column (rowId), otherwise by its
	 * position (rowIndex), with rowId -1.
	 */
	class DbRowEntry(fs: BaseFileSystem, private val rowIndex: Int, private val rowId: Long)
		: DbEntryBase(fs) {

		override val viewType: Int = Companion.viewType

		/**
		 * Builds text like "a = 1, b = hello world…" by querying the row again. It stays empty if
		 * the row is gone or the column count differs from the cached table columns.
		 */
		private val summary: CharSequence
			get() {
				val table = parent as DbTableEntry
				val buf = StringBuilder()
				val sumSpans = ArrayList<RangeSpan>()

				val q = buildSelectAll()

				(fileSystem as DbFileSystem).database?.rawQuery(q, null)?.use { c ->
					if (!c.moveToFirst())
						return@use

					val nCols = c.columnCount
					if (nCols != table.columns.size)
						return@use

					for (i in 0 until nCols) {
						val col = table.columns[i]
						if (buf.isNotEmpty())
							buf.append(", ")
						val txt = col.name + " = "
						// The span starts where this "name = " text begins: for "a = 1, b = …" the
						// second span starts at 7 with length 4.
						sumSpans.add(RangeSpan(0xff808080.toInt(), buf.length, txt.length))
						buf.append(txt)

						// Blob columns are read from the declared column type; their contents are
						// never fetched for the summary.
						if (col.type.equals("blob", true))
							buf.append("[blob]")
						else
							buf.append(try { c.getString(i)?.let { truncate(it) } } catch (e: Exception) { "?" })
					}
				}
				val tmp = SpannableString(buf)
				sumSpans.forEach { tmp.setSpan(it, it.start, it.start + it.length, 0) }
				return tmp
			}

		// Gray color span covering a column name in the row summary
		private class RangeSpan(color: Int, val start: Int, val length: Int) : ForegroundColorSpan(color)

		/**
		 * Errors while building the summary are swallowed, leaving the subtitle null.
		 */
		override fun bindViewHolder(pvh: PaneItemHolder) {
			pvh.fileNameView?.text = name2
			var text: CharSequence? = null
			try {
				text = summary
			} catch (e: Exception) {
			}

			setSubtitle(pvh, text)

			bindExpandIcon(pvh as DirEntry.EntryHolder)
		}

		/**
		 * Examples: SELECT * FROM `t` WHERE _id='42' for _id tables, or SELECT * FROM `t` LIMIT 1
		 * OFFSET 3 for the fourth row of other tables.
		 */
		fun buildSelect(cols: String): String {
			val table = parent as DbTableEntry
			val q = buildString {
				append("SELECT ").append(cols).append(" FROM ").append(quoteName(table.name2))

				buildString {
					if (table.hasIdColumn) {
						append(" WHERE _id='").append(rowId).append('\'')
					} else
						append(" LIMIT 1 OFFSET ").append(rowIndex)
				}.also { s -> append(s) }
			}
			return q
		}

		fun buildSelectAll(): String = buildSelect("*")

		/**
		 * Requires another DbRowEntry. It orders by position when this entry has no _id, otherwise
		 * by _id.
		 */
		override fun compareWith(other: ListEntry): Int {
			other as DbRowEntry

			if (rowId == -1L) {
				if (rowIndex < other.rowIndex) return -1
				if (rowIndex > other.rowIndex) return 1
				return 0
			}

			if (rowId < other.rowId) return -1
			if (rowId > other.rowId) return 1
			return 0
		}

		companion object {
			private val viewType = Pane.registerViewType(ListItemFactory(R.layout.le_db_row) { l, p, c -> DirEntry.EntryHolder(l, p, c) })

			/**
			 * Strings of 12 or more characters keep 11 characters plus an ellipsis, so
			 * "abcdefghijkl" becomes "abcdefghijk…"; 11 characters pass unchanged.
			 */
			private fun truncate(s: String): String {
				var str = s
				if (str.length >= 12)
					str = str.substring(0, 11) + '\u2026'
				return str
			}
		}
	}

	/**
	 * Leaf entry holding one value. Each bind and refresh calls readText again, so the display
	 * always reflects the current database.
	 */
	abstract class DbValueEntry(fs: DbFileSystem, name: String, val typeName: String?) : FileEntry(fs)
	{
		init { this.name = name }

		override val viewType: Int = Companion.viewType

		abstract fun readText(): String?

		@Throws(IOException::class)
		abstract fun openStream2(): InputStream

		override fun bindViewHolder(pvh: PaneItemHolder) {
			val vh = pvh as ValueViewHolder
			pvh.fileNameView?.text = name2
			vh.typeView.text = typeName

			vh.valueView.text = try {
				readText()
			} catch (e: Exception) {
				e.printStackTrace()
				null
			}
		}

		override fun refreshViewHolder(vh: PaneItemHolder) {
			bindViewHolder(vh)
		}

		private class ValueViewHolder(layoutId: LevelStyle, root: ViewGroup, horizontal: Boolean)
			: PaneItemHolder(layoutId, root, horizontal) {

			val valueView = root.findText(R.id.summary)
			val typeView = root.findText(R.id.type)
		}

		companion object {
			private val viewType = Pane.registerViewType(FileEntry.FileLayout(R.layout.le_db_col) { l, p, c -> ValueViewHolder(l, p, c) })
		}
	}

	class DbTableEntry(fs: DbFileSystem, name: String, val sql: String, private val entryType: String)
		: DbEntryBase(fs) {

		override val viewType: Int = Companion.viewType

		private val isView = entryType == "view"

		class ColumnInfo(val name: String, val type: String) {
			override fun toString() = "$name ($type)"
		}

		val columns = ArrayList<ColumnInfo>()

		val hasIdColumn: Boolean
		val rowCount: Int

		init {
			pathPrefix = ""
			this.name = name
			var hasIdCol = false
			fs.database?.rawQuery("PRAGMA table_info(${quoteName(name2)})", null)?.use { c ->
				columns.ensureCapacity(c.count)
				val nameColIdx = c.getColumnIndex("name")
				val typeColIdx = c.getColumnIndex("type")
				if (nameColIdx != -1 && typeColIdx != -1 && c.moveToFirst()) {
					do {
						val col = ColumnInfo(c.getString(nameColIdx), c.getString(typeColIdx))
						columns.add(col)
						// Only a column named exactly _id enables _id-based row addressing.
						if (!hasIdCol && col.name == "_id")
							hasIdCol = true
					} while (c.moveToNext())
				}
			}
			hasIdColumn = hasIdCol
			// Becomes 0 if the count query fails or no database is open.
			rowCount = try {
				fs.database?.rawQuery("SELECT count(*) FROM ${quoteName(name2)}", null)?.use { c ->
					if (c.moveToFirst())
						c.getInt(0)
					else 0
				} ?: 0
			} catch (e: Exception) {
				e.printStackTrace()
				0
			}

			// A table with no rows is shown collapsed.
			if (rowCount == 0)
				isExpanded = false
		}

		/**
		 * Views sort one place ahead of tables with the same base index.
		 */
		override val sortIndex: Int
			get() {
				val n = super.sortIndex
				return if (isView) n - 1 else n
			}

		override fun bindViewHolder(pvh: PaneItemHolder) {
			pvh as TableViewHolder
			pvh.fileNameView?.text = name2
			pvh.rowsView.text = rowCount.toString()
			pvh.titleView.text = entryType
			pvh.iconView?.setImageResource(if (isView) R.drawable.le_db_view else R.drawable.le_db_table)
			pvh.columnsView.text = columns.size.toString()

			bindExpandIcon(pvh)
		}

		class TableViewHolder(layoutId: LevelStyle, root: ViewGroup, horizontal: Boolean)
			: DirEntry.EntryHolder(layoutId, root, horizontal)
		{
			val rowsView = root.findText(R.id.rows)
			val columnsView = root.findText(R.id.columns)
			val titleView = root.findText(R.id.title)
		}

		companion object {
			private val viewType = Pane.registerViewType(ListItemFactory(R.layout.le_db_table) { l, p, c -> TableViewHolder(l, p, c) })
		}
	}

	/**
	 * Not expandable unless a subclass changes it, and never hidden, since nothing sets hidden.
	 */
	abstract class DbEntryBase(fs: BaseFileSystem) : ListEntryBase(fs) {
		init { isExpandable = false }
		override val isHidden: Boolean get() = hidden
		private var hidden = false
	}

	/**
	 * Adds one entry per table and view found in sqlite_master; android_metadata is flagged busy.
	 */
	private fun listTables(lister: BaseFileSystem.DirListing) {
		database?.rawQuery(
			"SELECT name,sql,type FROM sqlite_master WHERE type='table' OR type='view';",
			null)?.use { c ->

			if (c.moveToFirst()) {
				lister.ensureCapacity(c.count)
				do {
					val name = c.getString(0)
					val sql = c.getString(1)
					val type = c.getString(2)
					val e: ListEntry = DbTableEntry(this, name, sql, type)

					e.busy = (c.getString(0) == "android_metadata")

					lister.addEntry(e)

				} while (c.moveToNext())
			}
		}
	}

	// Opens the database of the root above the entry; if it can't be opened in place, a temporary copy is used
	private fun ensureOpen(entry: DirEntry) {
		// Locks the same monitor as openInputStreamAt, so the handle is never swapped while a
		// stream is being read.
		synchronized(this) {
			var e = entry
			// Climbs to the owning root and does nothing if there is none.
			while (e !is DbRootEntry) e = e.parent ?: return
			val parentFs = e.resolveFileSystem()
			val path = e.path2

			// Only a temporary copy is checked for staleness: it is reopened if the copy vanished
			// or the local source file changed size.
			if (opened) {
				tempFile?.let { tmp ->
					if (!tmp.exists())
						opened = false
					else if (parentFs is LocalFileSystem) {
						val ver = parentFs.getFileSize(path)
						if (dbVersion != ver)
							opened = false
					}
				}
			}

			// Drops any previous handle and copy before opening fresh.
			if (!opened) {
				database?.close()
				database = null
				deleteTempFile()

				try {
					database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
				} catch (ex: Exception) {
					try {
						val tmp = app.getTempFile(afterLastSlash(dbPath))
						tmp.deleteOnExit()
						tempFile = tmp
						FileOutputStream(tmp).use { f ->
							dbVersion = if (parentFs is LocalFileSystem) parentFs.getFileSize(path) else -1
							e.openStream().use { inStream ->
								inStream.copyTo(f)
							}
						}
						database = SQLiteDatabase.openDatabase(tmp.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
					} catch (e: IOException) {
						e.printStackTrace()
					} catch (e: SQLiteException) {
						e.printStackTrace()
					}
				} catch (e: StackOverflowError) {
					e.printStackTrace()
				}
				// A failed open leaves opened false, so the next listing tries again.
				opened = database != null
			}
		}
	}

	override fun listDirectory(lister: BaseFileSystem.DirListing) {
		val entry = lister.parentDir
		val isAppRoot = entry is DbRootEntry
		if (isAppRoot)
			app.logEvent("DB", null)

		ensureOpen(entry)

		if (isAppRoot) {
			database ?: return

			try {
				listTables(lister)
			} catch (e: Throwable) {
				e.printStackTrace()
			}
		} else if (entry is DbTableEntry) {
			database ?: return

			// Adds one slot for the schema entry as well as the rows.
			lister.ensureCapacity(entry.rowCount + 1)

			lister.addEntry(SchemaEntry(this, entry.sql))

			// Reading _id values sorted ascending gives each row entry its id in order.
			val cursor = if (entry.hasIdColumn)
				try {
					database?.query(quoteName(entry.name2), arrayOf("_id"), null, null, null, null, "_id")
				} catch (e: IllegalStateException) {
					e.printStackTrace()
					return
				}
			else
				null

			val useRowId = cursor != null
			if (useRowId)
				cursor?.moveToFirst()

			try {
				// Loops to the earlier count. If fewer rows come back, the cursor throws and the
				// loop ends, keeping the rows already added.
				for (row in 0 until entry.rowCount) {
					val rowId: Long
					val name: String
					if (useRowId) {
						rowId = cursor!!.getLong(0)
						cursor.moveToNext()
						name = rowId.toString()
					} else {
						rowId = -1
						// Rows without _id are named by position, for example "[3]".
						name = "[$row]"
					}
					lister.addNamedEntry(DbRowEntry(this, row, rowId), name)
				}
			} catch (e: RuntimeException) {
				e.printStackTrace()
			}
			if (useRowId)
				cursor!!.close()
		} else if (entry is DbRowEntry) {
			// Column entries are built from the parent table's cached column list, with no schema
			// query.
			val parent = entry.parent as? DbTableEntry ?: return
			lister.ensureCapacity(parent.columns.size)
			parent.columns.forEachIndexed { index, col ->
				val e = DbColumnEntry(this, entry, index, col.name, col.type)
				lister.addNamedEntry(e, e.name2)
			}
		}
	}

	/**
	 * Shares the file system's handle. Closing the last pane closes the database and deletes the
	 * copy, and the next listing reopens it.
	 */
	inner class DbRootEntry(fs: ArchiveFileSystem, id: Long) : ArchiveListEntry(fs, id) {
		init {
			iconRes = R.drawable.le_db
		}

		override fun onPaneRemoved(pane: Pane) {
			super.onPaneRemoved(pane)
			openCount--
			if (openCount == 0) {
				opened = false
				database?.close()
				database = null
				deleteTempFile()
			}
		}

		override fun onPaneAdded(pane: Pane) {
			super.onPaneAdded(pane)
			openCount++
		}
	}

	override fun createRootEntry(id: Long): ArchiveListEntry = DbRootEntry(this, id)

	override fun getUid(le: ListEntry): Uri = buildUri(le, path = dbPath)

	/**
	 * Child paths extend the parent's display path, for example <root path>/users/42/email.
	 */
	override fun getDisplayPath(le: ListEntry): String {
		if (le is DbRootEntry)
			return super.getDisplayPath(le)

		val p = le.parent ?: return ""
		return p.fileSystem.getDisplayPath(p) + '/' + le.name2
	}

	override fun getRelativePath(le: ListEntry, parent: DirEntry): String {
		if (parent is DbRootEntry)
			return le.pathPrefix
		return super.getRelativePath(le, parent)
	}

	/**
	 * The database is browse-only: creation, deletion, renaming and moving are all refused.
	 */
	fun canCreateFile(parentDir: DirEntry, name: String) = false
	fun canDeleteEntry(le: ListEntry, recursive: Boolean) = false
	fun canCreateDir(parent: DirEntry, name: String, overwrite: Boolean) = false
	fun canDeleteDir(de: DirEntry) = false
	fun canMakeDir(parent: DirEntry) = false
	fun canDelete(le: ListEntry) = false
	override fun canRename(le: ListEntry) = false
	override fun canMove(le: ListEntry) = false

	@Throws(IOException::class)
	override fun openInputStreamAt(le: ListEntry, offset: Int): InputStream {
		if (le !is DbValueEntry)
			throw IOException()

		return synchronized(this) {
			le.openStream2()
		}
	}

	/**
	 * Removes a leftover temporary copy when the object is collected.
	 */
	fun finalize() {
		deleteTempFile()
	}

	companion object {
		// Quotes an SQL identifier, doubling any backticks inside it
		internal fun quoteName(name: String): String = "`" + name.replace("`", "``") + "`"
	}
}
