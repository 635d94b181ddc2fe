/*
 * Keeps the app's settings and caches in one SQLite database: text preferences, per-file metadata
 * JSON, TMDB lookup rows, and file sync tasks with their file states and run logs. The database
 * opens lazily on first use. Generic helpers (upsert, queryFirst, queryEach, queryList) sit under
 * the typed accessors. Cache tables carry a last_used time that reads refresh and that trimTable
 * uses to evict the oldest rows once a table passes its row limit.
 */
package com.elnerel.Xplorf

import androidx.core.database.sqlite.transaction
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.content.contentValuesOf
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.sync.FileSyncTask
import com.elnerel.Xplorf.sync.SyncResult
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max

class SettingsDb(private val ctx: Context) {
	companion object {
		val CACHE_LIMIT = 10
		val MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(2)
		/**
		 * The order matters because loadMetadata reads these by index: 0 date, 1 size, 2 data, 3
		 * url, 4 _id, 5 last_used.
		 */
		private val METADATA_COLUMNS = arrayOf("date", "size", "data", "url", "_id", "last_used")

		fun databaseFile(ctx: Context): File = ctx.getDatabasePath("Settings.db")!!

		/**
		 * Formats ids as an SQL IN list, e.g. [4, 9] becomes "(4,9)"; it is only used with numeric
		 * row ids.
		 */
		private fun List<Long>.joinIds() = joinToString(",", "(", ")")
	}

	/**
	 * If opening fails, the database file is deleted and opened once more, so every stored setting
	 * and cache is lost; a second failure propagates to the caller.
	 */
	private val database: SQLiteDatabase by lazy {
		try {
			SettingsDbHelper(ctx).writableDatabase
		} catch (e: Exception) {
			try {
				SQLiteDatabase.deleteDatabase(ctx.getDatabasePath("Settings.db"))
			} catch (e2: Exception) {
				e2.printStackTrace()
			}
			SettingsDbHelper(ctx).writableDatabase
		}
	}

	/**
	 * Returns def only when no row exists for name; a missing row and an explicit default are the
	 * only ways to get def.
	 */
	fun getPreference(name: String, def: String? = null): String? =
		queryFirst("preferences", "name", name, arrayOf("value"), { def }) {
			getString(0)
		}

	/**
	 * Booleans are stored as the text "1" or "0" through the Long overload, so any non-zero stored
	 * number reads as true.
	 */
	fun getBooleanPreference(name: String, def: Boolean = false) = getIntPreference(name, if (def) 1 else 0) != 0

	fun getIntPreference(name: String, def: Int = 0) = getLongPreference(name, def.toLong()).toInt()

	/**
	 * Values are stored as text and converted by the cursor; the !! cannot fail because the found
	 * row yields a Long and the missing case yields def.
	 */
	fun getLongPreference(name: String, def: Long = 0) = queryFirst("preferences", "name", name, arrayOf("value"), { def }) {
	   getLong(0)
	}!!

	fun hasPreference(name: String) = getPreference(name) != null

	fun putPreference(name: String, value: Int) {
		putPreference(name, value.toString())
	}

	fun putPreference(name: String, value: Long) {
		putPreference(name, value.toString())
	}


	/**
	 * A null value removes the row, which makes hasPreference return false afterwards.
	 */
	fun putPreference(name: String, value: String?) {
		if (value == null) {
			delete("preferences", "name", name)
		} else {
			val cv = ContentValues()
			cv.put("value", value)
			upsert("preferences", "name", name, cv)
		}
	}

	fun putPreference(name: String, value: Boolean) = putPreference(name, if (value) 1L else 0L)

	fun getBoolean(name: String, def: Boolean = false) = getBooleanPreference(name, def)

	fun getInt(name: String, def: Int = 0) = getIntPreference(name, def)

	fun getLong(name: String, def: Long = 0) = getLongPreference(name, def)

	fun putBoolean(name: String, value: Boolean) = putPreference(name, value)

	fun putInt(name: String, value: Int) = putPreference(name, value)

	fun putLong(name: String, value: Long) = putPreference(name, value)

	/**
	 * Updates the first row whose nameColumn equals name, or inserts a new one, and returns its
	 * row id. A positive limit also stamps last_used and, after an insert only, trims the table to
	 * limit rows, e.g. saveTmdbMeta's 2000-row cap drops the single least recently used row when
	 * the 2001st is inserted.
	 */
	fun upsert(
		tabName: String,
		nameColumn: String,
		name: String,
		cv: ContentValues,
		limit: Int = 0
	): Long  {
		database.query(tabName, arrayOf("_id"), "$nameColumn=?", arrayOf(name), null, null, null, null)
			.use { c ->
				if (limit > 0) cv.put("last_used", System.currentTimeMillis())

				if (c.moveToFirst()) {
					val rowId = c.getLong(0)
					database.update(tabName, cv, "_id=$rowId", null)
					return rowId
				}

				// The key column is filled in only for inserts, and not when the key is _id
				// itself, since SQLite assigns that.
				if (nameColumn != "_id" && !cv.containsKey(nameColumn))
					cv.put(nameColumn, name)

				val rowId = database.insert(tabName, null, cv)
				if (limit > 0)
					trimTable(database, tabName, limit)
				return rowId
			}
	}

	fun delete(tabName: String, nameColumn: String, name: String) {
		database.delete(tabName, "$nameColumn=?", arrayOf(name))
	}

	/**
	 * Visits the first matching row, or all of them when all is set, and refreshes last_used
	 * before body runs. With maxAge 0 every visit writes; otherwise only rows older than maxAge
	 * milliseconds are written. A non-zero maxAge needs last_used among the requested columns, or
	 * getLongByName throws.
	 */
	fun forEachAndTouch(tabName: String, nameColumn: String, name: String,
	                    columns: Array<String>? = null, maxAge: Int = 0,
	                    body: CursorRow.() -> Unit,
	                    ifEmpty: (() -> Unit)? = null, all: Boolean = false) {
		queryEach(tabName, nameColumn, name, columns, { _, id, row ->
			val now = System.currentTimeMillis()
			if (maxAge == 0 || now - row.getLongByName("last_used") > maxAge)
				if (database.update(tabName, contentValuesOf("last_used" to now), "_id=$id", null) != 1)
					App.toast("Failed to update access time in $tabName for id $id")

			row.body()
		}, ifEmpty, all)
	}

	/**
	 * maxAge stays 0 here, so every lookup rewrites last_used for the matched row.
	 */
	fun queryTmdbMeta(url: String, columns: Array<String>, body: CursorRow.() -> Unit)
		= forEachAndTouch("tmdb_meta", "url", url, columns, body = body)

	fun saveTmdbMeta(url: String, cv: ContentValues): Long = upsert("tmdb_meta", "url", url, cv, 2000)

	/**
	 * Version 8 is the schema produced by onCreate; onUpgrade must reach the same tables from any
	 * older version.
	 */
	private class SettingsDbHelper(context: Context)
		: SQLiteOpenHelper(context, "Settings.db", null, 8) {

		// An SQLException is printed and not rethrown, so opening continues with whichever tables
		// were created before the failure.
		override fun onCreate(db: SQLiteDatabase) {
			try {
				db.execSQL("CREATE TABLE preferences(_id INTEGER PRIMARY KEY, name TEXT, value TEXT)")
				createPdfPagesTable(db)
				createBatchRenameTable(db)
				createTmdbMetaTable(db)
				createFileMetadataTable(db)
				createSyncTables(db)
			} catch (e: SQLException) {
				e.printStackTrace()
			}
		}

		// Each step is gated on the old version, so several run in order. An upgrade from 2
		// creates batch_rename, recreates tmdb_meta, then creates file_metadata and the sync
		// tables; from 7 only the sync tables are added.
		override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
			if (oldVersion < 2)
				createPdfPagesTable(db)
			if (oldVersion < 3)
				createBatchRenameTable(db)
			if (oldVersion < 5) {
				dropTable(db, "tmdb_meta")
				createTmdbMetaTable(db)
			}
			if (oldVersion == 6)
				db.delete("file_metadata", null, null)
			if (oldVersion <= 6)
				createFileMetadataTable(db)
			if (oldVersion < 8)
				createSyncTables(db)
		}

		private fun dropTable(db: SQLiteDatabase, tableName: String) {
			db.execSQL("DROP TABLE IF EXISTS $tableName")
		}

		private fun createPdfPagesTable(db: SQLiteDatabase) {
			db.execSQL("CREATE TABLE pdf_pages(_id INTEGER PRIMARY KEY, url TEXT, page INTEGER," +
					"last_used INTEGER)")
		}

		private fun createTmdbMetaTable(db: SQLiteDatabase) {
			db.execSQL("CREATE TABLE tmdb_meta(_id INTEGER PRIMARY KEY, url TEXT, search_language TEXT," +
					" tmdb_id INTEGER, search_time INTEGER, tv_show_info INTEGER," +
					" last_used INTEGER)")
		}

		private fun createBatchRenameTable(db: SQLiteDatabase) {
			db.execSQL("CREATE TABLE batch_rename(_id INTEGER PRIMARY KEY, data TEXT, last_used INTEGER)")
		}

		private fun createFileMetadataTable(db: SQLiteDatabase) {
			db.execSQL("CREATE TABLE file_metadata(_id INTEGER PRIMARY KEY, url TEXT, date INTEGER," +
					" size INTEGER, data TEXT, last_used INTEGER)")
		}

		private fun createSyncTables(db: SQLiteDatabase) {
			db.execSQL("CREATE TABLE file_sync_tasks(_id INTEGER PRIMARY KEY, data TEXT)")
			// This table has no _id; rows are addressed by task_id together with relative_path.
			db.execSQL("CREATE TABLE file_sync_files(task_id INTEGER, relative_path TEXT, src_modify_time  INTEGER, dst_modify_time INTEGER)")
			db.execSQL("CREATE TABLE file_sync_logs(_id INTEGER PRIMARY KEY, task_id INTEGER, data TEXT)")
		}
	}

	/**
	 * Reads the cursor's current position without moving it, so one instance is reused across rows
	 * and is valid only while the cursor is open.
	 */
	class CursorRow(c: Cursor) {
		private var cursor: Cursor = c

		private fun getColumnIndex(name: String): Int = cursor.getColumnIndexOrThrow(name)

		fun getInt(i: Int): Int = cursor.getInt(i)

		fun getString(i: Int): String? = cursor.getString(i)

		fun getLong(i: Int): Long = cursor.getLong(i)

		fun getLongByName(columnName: String): Long = getLong(getColumnIndex(columnName))
	}

	/**
	 * With explicit columns, _id is appended when absent so the row can be touched, e.g. ["url"]
	 * becomes ["url", "_id"] with idIdx 1. A null projection selects every column, and _id is
	 * taken from index 0, which is where every table created above declares it.
	 */
	private fun queryEach(tableName: String, whereColumn: String, whereId: String, columns: Array<String>?, body: (db: SQLiteDatabase, id: Long, row: CursorRow) -> Unit,
	                      ifEmpty: (() -> Unit)?, all: Boolean) {
		val (cols, idIdx) = if (columns == null) Pair(null, 0) else {
			// Ensure that _id is requested, as we will need it when touching the record
			val i = columns.indexOf("_id")
			if (i >= 0) Pair(columns, i)
			else Pair(columns + "_id", columns.size)
		}

		database.query(tableName, cols, "$whereColumn=?", arrayOf(whereId), null, null, null, null).use { c ->
			if (c.moveToFirst()) {
				val row = CursorRow(c)
				do {
					body(database, c.getLong(idIdx), row)
				} while (all && c.moveToNext())

			} else ifEmpty?.invoke()
		}
	}

	/**
	 * Only the first matching row is read; def supplies the result when nothing matches, and a
	 * null def yields null.
	 */
	private fun <T> queryFirst(tableName: String, whereColumn: String, whereId: String, columns: Array<String>?, def: (() -> T)?, body: CursorRow.() -> T): T? {
		database.query(tableName, columns, "$whereColumn=?", arrayOf(whereId), null, null, null, null).use { c ->
			return if (c.moveToFirst()) CursorRow(c).body()
			else def?.invoke()
		}
	}

	/**
	 * The cursor starts before the first row, so each of the count iterations advances once before
	 * transform reads the row.
	 */
	fun <T> queryList(tabName: String, columns: Array<String>? = null, selection: String? = null, selectionArgs: Array<String>? = null, transform: CursorRow.() -> T): List<T>
		= database.query(tabName, columns, selection, selectionArgs, null, null, null, null).use { c ->
			val row = CursorRow(c)
			(0 until c.count).map {
				c.moveToNext()
				row.transform()
			}
		}

	private fun deleteMetadata(id: String) {
		delete("file_metadata", "url", id)
	}

	/**
	 * Fetches every cached record for the items in one query and maps each row back to its item by
	 * uid; with duplicate uids the first item wins. Records whose stored date or size differ from
	 * the item, or whose JSON or onResult callback throws, are deleted together afterwards.
	 * Delivered rows are refreshed only when the oldest has gone more than 30 minutes untouched.
	 */
	fun loadMetadata(items: List<ListEntry>, onResult: (ListEntry, JSONObject) -> Unit) {
		val uids = items.map { it.onBind().getUid(it).toString() }
		val now = System.currentTimeMillis()
		database.query("file_metadata",
				METADATA_COLUMNS,
				"url IN(${uids.joinToString(",") { "?" }})", uids.toTypedArray(),
				null, null, null, null).use { c ->
			if (c.count > 0) {
				var maxAge = 0L
				val touchIds = ArrayList<Long>(c.count)
				var deleteIds: MutableList<Long>? = null
				while (c.moveToNext()) {
					val uid = c.getString(3)
					val idx = uids.indexOf(uid)
					if (idx == -1) continue
					val item = items[idx]
					val id = c.getLong(4)
					if (c.getLong(0) != item.length || c.getLong(1) != item.size) {
						// Date and size doesn't match, delete the record
						(deleteIds ?: ArrayList<Long>(c.count).also { deleteIds = it }).add(id)
						continue
					}
					try {
						onResult(item, JSONObject(c.getString(2)))
						touchIds.add(id)
						maxAge = max(maxAge, now - c.getLong(5))
					} catch (e: Exception) {
						// Delete invalid records
						(deleteIds ?: ArrayList<Long>(c.count).also { deleteIds = it }).add(id)
						e.printStackTrace()
					}
				}
				deleteIds?.let { database.delete("file_metadata", "_id IN ${it.joinIds()}", null) }

				// E.g. rows last touched 10 and 40 minutes ago give maxAge 40 minutes, so both
				// rows get the new time in a single update.
				if (maxAge > 30 * 60 * 1000) {
					// Touch the records if they haven't been touched for a while
					val numUpdated = database.update("file_metadata", contentValuesOf("last_used" to now), "_id IN ${touchIds.joinIds()}", null)
					if (numUpdated < 1)
						App.toast("Failed to update access time")
				}
			}
		}
	}

	/**
	 * loadMetadata calls back synchronously, so res is set before returning; null means there was
	 * no valid cached record.
	 */
	fun loadJson(item: ListEntry): JSONObject? {
		var res: JSONObject? = null
		loadMetadata(listOf(item)) { _, json ->
			res = json
		}
		return res
	}

	/**
	 * A null JSON from the item removes any cached record instead; saved rows count toward a
	 * 10000-row cap.
	 */
	fun saveFileMetadata(item: ListEntry) {
		val id = item.uid.toString()
		val json = item.toJson()
		if (json != null) {
			upsert("file_metadata", "url", id, contentValuesOf(
				"date" to item.length,
				"size" to item.size,
				"data" to json.toString()
			), 10000)
		} else deleteMetadata(id)
	}

	class SyncFile(val relativePath: String, val srcModifyTime: Long, val dstModifyTime: Long) {
		var checked = false
	}

	fun getSyncFiles(taskId: Long): List<SyncFile> =
		queryList("file_sync_files", arrayOf("relative_path", "src_modify_time ", "dst_modify_time"), "task_id=$taskId") {
			SyncFile(getString(0) ?: "", getLong(1), getLong(2))
		}

	/**
	 * Besides listing tasks, removes file and log rows whose task_id matches no remaining task, in
	 * one transaction. Any failure in that cleanup is swallowed and the tasks are still returned.
	 */
	fun getSyncTasks(): List<FileSyncTask> {
		val tasks = queryList("file_sync_tasks", arrayOf("_id", "data"), null, null) {
			FileSyncTask(getLong(0), getString(1)!!)
		}
		try {
			database.beginTransaction()
			try {
				val taskIn = tasks.map { it.id }.joinToString(",", "(", ")")
				listOf("file_sync_files", "file_sync_logs").forEach { tbl ->
					val n = database.delete(tbl, "task_id NOT IN $taskIn", null)
					if (n > 0) App.log("Cleaned DB $tbl, deleted $n items")
				}
				database.setTransactionSuccessful()
			} finally { database.endTransaction()}
		} catch (e: Exception) {}
		return tasks
	}

	/**
	 * An edit succeeds only when exactly one row with the task's id changed; a new insert writes
	 * the generated id back into task.
	 */
	fun saveSyncTask(task: FileSyncTask, isEdit: Boolean): Boolean {
		val cv = contentValuesOf("data" to task.json.toString())
		if (isEdit) {
			if (database.update("file_sync_tasks", cv, "_id=${task.id}", null) == 1) return true

		} else {
			val id = database.insert("file_sync_tasks", null, cv)
			if (id != -1L) {
				task.id = id
				return true
			}
		}
		return false
	}

	/**
	 * The three deletes share one transaction, so a task is never left with only some of its rows
	 * removed.
	 */
	fun deleteSyncTask(id: Long) {
		database.beginTransaction()
		try {
			deleteSyncFilesForTask(id)
			database.delete("file_sync_logs", "task_id=$id", null)
			database.delete("file_sync_tasks", "_id=$id", null)

			database.setTransactionSuccessful()
		} finally { database.endTransaction() }
	}

	fun deleteSyncFilesForTask(taskId: Long) {
		database.delete("file_sync_files", "task_id=$taskId", null)
	}

	/**
	 * keepLastOnly returns just the newest log by _id; otherwise all logs in ascending _id order.
	 * A null data column parses as an empty object.
	 */
	fun getSyncLogs(taskId: Long, keepLastOnly: Boolean): List<SyncResult> {
		val cursor = database.query("file_sync_logs", arrayOf("_id", "data"),
				"task_id=$taskId", null, null, null, "_id" + if (keepLastOnly) " DESC" else "",
				if (keepLastOnly) "1" else null)
		return cursor.use { c ->
			val row = CursorRow(c)
			(0 until c.count).map {
				c.moveToNext()
				val rowId = row.getLong(0)
				val data = row.getString(1) ?: "{}"
				val json =  JSONObject(data)
				SyncResult(rowId, json)
			}
		}
	}

	/**
	 * Keeps at most 8 logs per task. With 10 stored, the first 3 ids returned are deleted, leaving
	 * 7 before the new log is inserted, and the insert's row id is returned, all inside one
	 * transaction.
	 */
	fun addSyncLog(taskId: Long, log: SyncResult): Long = database.transaction {
		val ids = queryList("file_sync_logs", arrayOf("_id"), "task_id=$taskId", null) {
			getLong(0)
		}
		if (ids.size >= 8) {
			ids.take(ids.size + 1 - 8).forEach {
				database.delete("file_sync_logs", "_id=$it", null)
			}
		}
		database.insert("file_sync_logs", null, contentValuesOf(
			"task_id" to taskId,
			"data" to log.json.toString()
		))
	}

	fun deleteSyncLog(taskId: Long, id: Long) {
		database.delete("file_sync_logs", "task_id=$taskId AND _id=$id", null)
	}

	/**
	 * One transaction covers all deletes, so the batch is applied together.
	 */
	fun deleteSyncFiles(taskId: Long, data: List<SyncFile>) {
		database.transaction {
			data.forEach { file ->
				database.delete("file_sync_files", "task_id=$taskId AND relative_path=?", arrayOf(file.relativePath))
			}
		}
	}

	/**
	 * exists selects update or insert; relative_path is added only on insert because on update it
	 * is the match key.
	 */
	fun saveSyncFile(taskId: Long, file: SyncFile, exists: Boolean) {
		val cv = contentValuesOf(
			"task_id" to taskId,
			"src_modify_time " to file.srcModifyTime,
			"dst_modify_time" to file.dstModifyTime
		)
		if (exists) {
			database.update("file_sync_files", cv, "task_id=$taskId AND relative_path=?", arrayOf(file.relativePath))
		} else {
			cv.put("relative_path", file.relativePath)
			database.insert("file_sync_files", null, cv)
		}
	}

	/**
	 * Counts the rows, then deletes the nRows - limit rows with the smallest last_used, e.g. 10001
	 * rows with limit 10000 removes one. The row id comes from column 0 of a select-all, and
	 * onRemove sees each row before it is deleted. Errors are printed and not rethrown.
	 */
	private fun trimTable(database: SQLiteDatabase, tableName: String, limit: Int,
	                      onRemove: ((CursorRow) -> Unit)? = null) {
		try {
			database.rawQuery("SELECT count(*) FROM $tableName", null).use {
				if (!it.moveToFirst()) return
				val nRows = it.getInt(0)
				if (nRows <= limit) return
				database.query(tableName, null, null, null, null, null, "last_used", (nRows - limit).toString()).use { c ->
					val row = CursorRow(c)
					while (c.moveToNext()) {
						onRemove?.invoke(row)
						database.delete(tableName, "_id=${c.getLong(0)}", null)
					}
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
}
