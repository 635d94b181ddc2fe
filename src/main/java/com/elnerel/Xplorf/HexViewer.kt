/*
 * Shows a file as a scrollable hex dump with address, hex and ASCII columns, and searches it for
 * text or hex byte patterns. File bytes are read in blocks of up to 0x10000 bytes, aligned to
 * 0x10000, on a single-thread dispatcher and kept in a queue of at most three blocks. The adapter
 * draws a row from cached blocks, or schedules the missing block and redraws the row once it
 * arrives. HexRecyclerView measures a sample row at first layout to fix bytesPerLine, tmpBuf and
 * lineCount; until then binding does nothing. Search runs findBytes in the background, stores the
 * match range in SearchState, and renderLine highlights it.
 */
package com.elnerel.Xplorf

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2
import com.elnerel.Xplorf.utils.FastScroller
import com.selrevan.util.findText
import com.selrevan.util.getColorCompat
import com.selrevan.util.queryDisplayName
import com.selrevan.util.isFileScheme
import com.selrevan.util.pathNotNull
import com.selrevan.util.readFully
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.ArrayDeque
import java.util.Formatter
import java.util.Locale
import java.util.Queue
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

class HexViewer: AppCompatActivity() {
	/**
	 * Holds the address, hex and ASCII views of one row; all three are monospace so the columns
	 * line up from row to row.
	 */
	private class HexViewHolder internal constructor(root: View) : RecyclerView.ViewHolder(root) {
		val bytesView = root.findText(R.id.hex_bytes)
		val asciiView = root.findText(R.id.hex_ascii)
		val addressView = root.findText(R.id.hex_address)

		init {
			addressView.typeface = Typeface.MONOSPACE
			bytesView.typeface = Typeface.MONOSPACE
			asciiView.typeface = Typeface.MONOSPACE
		}
	}

	private inner class HexAdapter : RecyclerView.Adapter<HexViewHolder>() {
		/**
		 * These builders are reused for every bind, and formatter appends into bytesLine, so
		 * renderLine must clear both before writing.
		 */
		private val bytesLine = SpannableStringBuilder()
		private val formatter = Formatter(bytesLine)
		private val asciiLine = SpannableStringBuilder()

		override fun onCreateViewHolder(parent: ViewGroup, i: Int): HexViewHolder {
			return HexViewHolder(layoutInflater.inflate(R.layout.hex_viewer, parent, false))
		}

		override fun getItemCount(): Int {
			return lineCount
		}

		override fun onBindViewHolder(vh: HexViewHolder, pos: Int) {
			// Until HexRecyclerView has measured a row there is no line width to bind with.
			if (bytesPerLine == 0) return

			// For example, row 10 at 16 bytes per line starts at address 160, shown as 0000A0.
			val address = pos.toLong() * bytesPerLine
			check(address >= 0) { "address=$address, position=$pos, numBytesPerLine=$bytesPerLine" }
			vh.addressView.text = String.format(Locale.US, "%06X", address)
			// The last row may be short: with size 170 and address 160, len is 10 and end is 169.
			val len = min(bytesPerLine.toLong(), state.size - address).toInt()
			val end = address + len - 1
			// An empty file gives len 0 and end -1, so its single row shows only the address.
			if (end < 0) return
			check(end >= 0) { "address=$address, len=$len" }

			// The lock is needed because loadChunk adds blocks from the dispatcher thread.
			synchronized(chunkQueue) {
				// both the first and the last byte of the line must be already loaded
				if (chunkQueue.any { it.contains(address) } && chunkQueue.any { it.contains(end) }) {
					fetchLine(vh, address, len)
				} else {
					// Blanks the row so a recycled holder does not show another line's bytes while
					// the block loads.
					vh.bytesView.text = null
					vh.asciiView.text = null
					// Loads the blocks holding the first and last byte on the single-thread
					// dispatcher, so reads never overlap; each is checked again because the other
					// load may already cover it.
					scope.launch {
						withContext(dispatcher) {
							for (a in listOf(address, end))
								if (synchronized(chunkQueue) { chunkQueue.none { it.contains(a) } })
									loadChunk(a)
						}
						// Rebinds only if the row is still within two rows of the screen; rows
						// further away are bound again when scrolled back.
						val firstVisible = layoutManager.findFirstVisibleItemPosition() - 2
						val lastVisible = layoutManager.findLastVisibleItemPosition() + 2
						if (pos in firstVisible..lastVisible)
							adapter.notifyItemChanged(pos)
					}
				}
			}
		}

		/**
		 * Each byte takes three characters in the hex column ("XX" plus a space, except after the
		 * last). A short last row is padded so its columns keep the same width.
		 */
		private fun renderLine(vh: HexViewHolder, address: Long, bytes: ByteArray, len: Int) {
			asciiLine.clear()
			asciiLine.clearSpans()
			bytesLine.clear()
			bytesLine.clearSpans()
			for (i in 0 until len) {
				if (i > 0) bytesLine.append(' ')
				// A negative byte becomes a high char code, so it shows as '.'. The "and 0xff"
				// gives the unsigned value for hex output.
				val b = bytes[i].toInt().toChar()
				formatter.format("%02X", b.code and 0xff)
				asciiLine.append(if (b.code < 0x20 || b.code >= 0x80) '.' else b)
			}

			if (len < bytesPerLine) for (i in len until bytesPerLine) {
				asciiLine.append(' ')
				bytesLine.append("   ")
			}

			// matchEnd of 0 means there is no current match; the range is half-open and holds
			// absolute file offsets.
			if (state.matchEnd > 0) {
				// For example, a match from 158 to 162 on the row at 160 clips to 0..2. That gives
				// ASCII span 0..2 and hex span 0..5, which covers "XX XX" without the trailing
				// space.
				var from = state.matchStart - address
				var to = state.matchEnd - address
				if (to > 0 && from < len) {
					if (from < 0) from = 0
					if (to >= len) to = len.toLong()
					val f = from.toInt()
					val t = to.toInt()
					asciiLine.setSpan(BackgroundColorSpan(Color.YELLOW), f, t, 0)
					asciiLine.setSpan(ForegroundColorSpan(Color.BLACK), f, t, 0)
					bytesLine.setSpan(BackgroundColorSpan(Color.YELLOW), f * 3, t * 3 - 1, 0)
					bytesLine.setSpan(ForegroundColorSpan(Color.BLACK), f * 3, t * 3 - 1, 0)
				}
			}

			vh.bytesView.text = bytesLine
			vh.asciiView.text = asciiLine
		}

		/**
		 * Runs under the chunkQueue lock taken in onBindViewHolder. A byte found in no block is
		 * shown as 0; tmpBuf holds bytesPerLine bytes.
		 */
		private fun fetchLine(vh: HexViewHolder, address: Long, len: Int) {
			for (i in 0 until len) {
				val pos = address + i
				var chunk: ByteChunk? = null
				for (c in chunkQueue)
					if (c.contains(pos)) chunk = c
				tmpBuf[i] = chunk?.let {
					// keep the most recently used chunk at the end of the queue
					if (it != chunkQueue.last()) {
						chunkQueue.remove(it)
						chunkQueue.add(it)
					}
					it.data[(pos - it.start).toInt()]
				} ?: 0
			}
			renderLine(vh, address, tmpBuf, len)
		}
	}

	/**
	 * Holds the query, the hex-mode flag and the current match range; it is kept across
	 * configuration changes by onRetainCustomNonConfigurationInstance.
	 */
	private class SearchState(le: ListEntry) {
		var query: String? = null
		var hexMode = false
		var matchStart = 0L
		var matchEnd = 0L

		val file = le
		/**
		 * An unknown size (-1) is treated as Int.MAX_VALUE bytes.
		 */
		val size = if (le.size == -1L) {
			Int.MAX_VALUE.toLong()
		} else le.size
	}
	/**
	 * Called on the dispatcher thread. It reads the aligned block around position into a new
	 * ByteChunk before taking the lock.
	 */
	private fun loadChunk(position: Long) {
		check(position >=0) { "position=$position" }
		val file = state.file
		// Rounds down to a 0x10000 boundary: position 0x12345 gives offset 0x10000 and end
		// min(size, 0x20000).
		val offset = position and 0xffffL.inv()
		val end = min(state.size, offset + 0x10000)
		val chunk = ByteChunk(offset, ByteArray((end - offset).toInt()))
		try {
			file.openStreamAt(offset).use { it.readFully(chunk.data, 0, chunk.data.size) }
		} catch (e: IOException) {
			e.printStackTrace()
			// A failed read leaves the block zero-filled, and it is still cached.
			chunk.data.fill(0)
		}
		synchronized(chunkQueue) {
			// Drops the block if one covering position is already cached, so the same range is
			// never held twice. Otherwise it evicts from the head until fewer than three blocks
			// remain.
			if (chunkQueue.none { it.contains(position) }) {
				while (chunkQueue.size >= 3)
					chunkQueue.poll()
				chunkQueue.add(chunk)
			}
		}
	}

	private class ByteChunk(internal val start: Long, internal val data: ByteArray) {
		/**
		 * end is inclusive, so contains covers exactly data.size offsets.
		 */
		private val end: Long = start + data.size - 1
		fun contains(pos: Long): Boolean { return pos in start..end }
	}

	private lateinit var state: SearchState
	private var searchView: SearchView? = null

	/**
	 * Sized to bytesPerLine in HexRecyclerView.onLayout; fetchLine must not run before that.
	 */
	private lateinit var tmpBuf: ByteArray
	private val scope = MainScope()
	/**
	 * A single thread, so block loads run one at a time; it is closed in onDestroy.
	 */
	private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
	private val chunkQueue: Queue<ByteChunk> = ArrayDeque<ByteChunk>()
	private var searchJob: Job? = null

	private var bytesPerLine = 0
	private var lineCount = 1
	/**
	 * Byte offset restored from saved state; it is used only at first layout to choose the
	 * starting row.
	 */
	private var address: Int = 0
	private var adapter = HexAdapter()
	private lateinit var list: RecyclerView
	private lateinit var layoutManager: LinearLayoutManager

	private fun getApplicationInstance() = application as App

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// Reuses retained state on a configuration change. Otherwise a file URI gives a local
		// entry sized by File.length, and another URI gives a content-provider entry, refused if
		// its size is unknown. With no URI, an entry on the default file system is used. The
		// return leaves onCreate after finish, so state can stay uninitialized.
		state = lastCustomNonConfigurationInstance as SearchState? ?: run {
			val entry: ListEntry = intent?.data?.let { uri ->
				if (uri.isFileScheme) {
					val path = uri.pathNotNull
					FileEntry(LocalFileSystem2.fileSystemFor(path, true)).also { it.setPath(path); it.setSize(java.io.File(path).length()) }
				} else {
					FileContentProvider.getEntryFromUri(contentResolver, uri)?.takeIf { it.size != -1L } ?: run {
						getApplicationInstance().showMessage("Can't start hex viewer")
						finish()
						return
					}
				}.also {
					supportActionBar?.setTitle(queryDisplayName(contentResolver, uri))
				}
			} ?: FileEntry(getApplicationInstance().defaultFileSystem)
			SearchState(entry)
		}

		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		layoutManager = LinearLayoutManager(this)
		list = HexRecyclerView(this).apply {
			layoutParams = ViewGroup.LayoutParams(-1, -1)
			setLayoutManager(this@HexViewer.layoutManager)
			// Change animations are off so the notifyItemChanged after a block loads does not
			// crossfade the row.
			itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator().apply {
				supportsChangeAnimations = false
			}
			this.adapter = this@HexViewer.adapter

			FastScroller(this, context.getColorCompat(R.color.fast_scroll_normal_light), context.getColorCompat(R.color.fast_scroll_pressed))
		}
		setContentView(list)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.hex_viewer_menu, menu)
		if (supportActionBar != null) {
			searchView = (menu.findItem(R.id.search).actionView as SearchView).apply {
				isSubmitButtonEnabled = true
				queryHint = getText(R.string.TXT_FIND)
				setOnQueryTextFocusChangeListener { v, hasFocus ->
					if (hasFocus && state.query != null) (v as SearchView).setQuery(state.query, false)
				}
				setOnQueryTextListener(object : SearchView.OnQueryTextListener {
					override fun onQueryTextChange(newText: String): Boolean {
						return true
					}

					override fun onQueryTextSubmit(query: String): Boolean {
						state.query = query
						// Redoes the menu so onPrepareOptionsMenu can enable search_next now that
						// a query exists.
						invalidateOptionsMenu()
						search(query)
						return true
					}
				})
			}
			menu.add(0, R.id.hex_mode, 0, R.string.TXT_FIND_HEX).apply {
				isCheckable = true
				isChecked = state.hexMode
			}
		}
		return super.onCreateOptionsMenu(menu)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Stops pending loads and searches, then shuts down the dispatcher's thread.
		scope.cancel()
		dispatcher.close()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> finish()
			R.id.hex_mode -> {
				state.hexMode = !item.isChecked
				item.isChecked = state.hexMode
				// Switching mode changes how the text is read as bytes, so the old query is
				// dropped.
				state.query = null
				searchView?.setQuery(null, false)
			}
			R.id.search_next -> state.query?.let { search(it) }
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		// state may be unset if onCreate finished early.
		if (::state.isInitialized)
			menu.setGroupEnabled(R.id.search_next, state.query != null)
		return super.onPrepareOptionsMenu(menu)
	}

	override fun onRetainCustomNonConfigurationInstance(): Any = state

	@SuppressLint("MissingSuperCall")
	override fun onSaveInstanceState(outState: Bundle) {
		// Saves the byte offset of the first visible row; row 5 at 16 bytes per line saves 80.
		outState.putInt("address", layoutManager.findFirstVisibleItemPosition() * bytesPerLine)
	}

	override fun onRestoreInstanceState(state: Bundle) {
		address = state.getInt("address")
	}

	private inner class HexRecyclerView(context: Context) : RecyclerView(context) {
		override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
			// Runs the measuring only once, because bytesPerLine becomes nonzero.
			if (bytesPerLine == 0) {
				// measure a sample line to find out how many bytes fit on one line
				val w = r - l
				val h = b - t
				val parent = layoutInflater.inflate(R.layout.hex_viewer, null)
				val holder = HexViewHolder(parent)

				val tv = holder.bytesView

				parent.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), h)
				parent.layout(0, 0, w, h)
				val width = tv.width
				tv.measure(w, h)
				// n is the laid-out width of the sample bytes view divided by its measured width,
				// and is at least 1.
				val n = max(width / tv.measuredWidth, 1)

				tmpBuf = ByteArray(n)
				// Rounds up: size 170 at 16 per line gives 11 rows, and never fewer than 1.
				lineCount = max((state.size + n - 1) / n, 1L).toInt()
				// Picks the nearest row to the saved offset: offset 80 with 12 per line gives row
				// (80+6)/12 = 7.
				val position = (address + n / 2) / n

				check(n > 0) { "n=$n" }
				bytesPerLine = n
				scrollToPosition(position)

				adapter?.notifyDataSetChanged()
			}
			super.onLayout(changed, l, t, r, b)
		}
	}

	/**
	 * Slides a window over a buffered stream and returns the absolute start of the first match, or
	 * -1 if there is none or an exception occurs. maxAddress keeps the whole pattern before
	 * endAddress. The first patternLen-1 bytes are read ahead, so after each read the window ends
	 * at bufFill and starts at pos.
	 */
	private fun findBytes(search: ByteArray, startAddress: Long, endAddress: Long, ignoreCase: Boolean): Long {
		val patternLen = search.size
		val maxAddress = endAddress - patternLen
		try {
			val maxBufSize = max(patternLen * 2, 16)
			val buf = ByteArray(maxBufSize)
			state.file.openStreamAt(startAddress).buffered().use { s ->
				s.readFully(buf, 0, patternLen - 1)
				var bufFill = patternLen - 1
				for (pos in startAddress..maxAddress) {
					val b = s.read()
					if (b == -1) break
					buf[bufFill++] = b.toByte()
					if (matchAt(buf, bufFill - patternLen, search, patternLen, ignoreCase)) {
						return pos
					}
					// With pattern length 3 and a 16-byte buffer, a full buffer keeps its last 2
					// bytes at the front, and bufFill becomes 2.
					if (bufFill == maxBufSize) {
						// keep the last patternLen - 1 bytes at the start of the buffer
						buf.copyInto(buf, 0, bufFill - (patternLen - 1), bufFill)
						bufFill = patternLen - 1
					}
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return -1
	}

	private fun search(s: String) {
		val hex = state.hexMode
		var ignoreCase = true
		var chars: ByteArray = s.lowercase(Locale.getDefault()).run {
			if (hex) {
				replace(" ", "").let { ss ->
					if (ss.isEmpty()) return
					val h = if ((ss.length  and 1) != 0) "0$ss" else ss
					ByteArray(h.length / 2).apply {
						for (i in indices)
							this[i] = (Character.digit(h[i * 2], 16) shl 4 or Character.digit(h[i * 2 + 1], 16)).toByte()
					}
				}.also { ignoreCase = false }
			} else {
				ByteArray(length) {
					val c = this[it]
					if (c !in ' '..'\u007f') -1 else c.code.toByte()
				}
			}
		}
		// These are the byte offsets of the visible rows, with lastVisible exclusive.
		val firstVisible = layoutManager.findFirstVisibleItemPosition().toLong() * bytesPerLine
		val lastVisible = (layoutManager.findLastVisibleItemPosition() + 1).toLong() * bytesPerLine

		// continue after the previous match if it is still on screen
		var startOffset = firstVisible
		// Starts one byte past the previous match if it is still on screen, so repeated searches
		// step forward; otherwise it starts at the top of the screen.
		if (state.matchEnd != 0L && state.matchStart < lastVisible && state.matchEnd > firstVisible)
			startOffset = state.matchStart + 1

		searchJob?.cancel()

		searchJob = scope.launch {
			// Searches from startOffset to the end, then wraps to search 0..startOffset and sets
			// repeated.
			val (position, repeated) = withContext(Dispatchers.Default) {
				try {
					findBytes(chars, startOffset, state.size, ignoreCase).let {
						if (it == -1L && startOffset > 0L) {
							findBytes(chars, 0, startOffset, ignoreCase) to true
						} else it to false
					}
				} catch (e: Exception) { -1L to false }
			}
			adapter.notifyDataSetChanged()
			if (position != -1L) {
				state.matchStart = position
				state.matchEnd = position + chars.size
				if (repeated) {
					getApplicationInstance().showMessage("Search repeated from top")
				}
				// Scrolls only if the match is off screen or on the last visible row. The target
				// row is (position + bytesPerLine - 1) / bytesPerLine: position 170 at 16 per line
				// gives 11.
				if (position < firstVisible || position >= lastVisible - bytesPerLine) {
					layoutManager.scrollToPosition(
						max(0, ((position + bytesPerLine - 1) / bytesPerLine).toInt())
					)
				}
			} else {
				// Clears the highlight when nothing is found.
				state.matchEnd = 0
				getApplicationInstance().showMessage(getString(R.string.TXT_ERR_TEXT_NOT_FOUND) + ": " + state.query, true)
			}
		}
	}

	companion object {
		/**
		 * Compares sLen bytes of b starting at i. With ignoreCase only the file byte is
		 * lowercased, so s must already be lowercase, as search makes it.
		 */
		private fun matchAt(b: ByteArray, i: Int, s: ByteArray, sLen: Int, ignoreCase: Boolean): Boolean {
			if (ignoreCase) {
				for (j in 0 until sLen) {
					if (Character.toLowerCase(b[i + j].toInt()).toByte() != s[j]) {
						return false
					}
				}
			} else {
				for (j in 0 until sLen) {
					if (b[i + j] != s[j]) {
						return false
					}
				}
			}
			return true
		}
	}
}
