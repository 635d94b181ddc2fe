/*
 * Builds an ordered track list on a background task, either by walking folders depth-first for
 * audio files or by parsing an M3U or PLS playlist, then plays through it with shuffle, repeat,
 * skip and removal. Each task hands its result to applyListing, which stores the list, picks the
 * start index and calls playCurrent. Playback moves forward through advance, which increments
 * index and calls playCurrent again; ended tracks, errors and repeat all lead there. While task is
 * non-null a listing is still loading, so shuffle changes only set the flag.
 */
package com.elnerel.Xplorf.Music

import android.net.Uri
import com.ralrevel.MimeUtils
import com.selrevan.util.Cancelable
import com.selrevan.util.afterLastSlash
import com.selrevan.util.createAsyncTask
import com.selrevan.util.fileExtensionLowerCase
import com.selrevan.util.messageOrClassName
import com.selrevan.util.getParentPath
import com.selrevan.util.pathNotNull
import com.selrevan.util.isFileScheme
import com.selrevan.util.postDelayedOnUi
import com.selrevan.util.postDelayedCancellable
import com.selrevan.util.removeUiCallbacks
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.DummyFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.utils.LicenseManager
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.Collections
import kotlin.random.Random

class PlaylistPlayer private constructor(app: App) : MusicPlaybackController(app) {
	/**
	 * Set once a listing is applied, so addListener replays the playlist only after that.
	 */
	private var listed = false
	private var index = 0
	private var tracks = mutableListOf<PlaylistEntry>()
	/**
	 * Holds the unshuffled order; applyListing replaces it with a copy, and turning shuffle off
	 * restores from it.
	 */
	private var originalTracks = tracks
	/**
	 * Maps each listed folder to its folder.jpg entry; stays empty for parsed playlists.
	 */
	private var folderEntries: Map<DirEntry, ListEntry?> = emptyMap()
	/**
	 * canSeek reports this flag, and it decides whether a new listing gets shuffled.
	 */
	private var shuffle2 = app.prefs.getBoolean("music_shuffle", false)
	// tracks that may still be played before the upgrade notice; -1 means no limit
	private var retriesLeft = if (LicenseManager.isUpgradeNeeded(3)) 2 else -1
	/**
	 * A single instance, so stop can cancel a delayed advance posted by playCurrent or
	 * onPlaybackError.
	 */
	private val advanceRunnable = Runnable { advance() }
	private var task: Cancelable? = null

	constructor(app: App, playlist: Any, mime: String) : this(app) {
		task = PlaylistLoadTask(playlist, mime)
	}

	/**
	 * The first entry is passed on as the selection only when playIfAudio is set and it fails
	 * isEnabled2.
	 */
	constructor(app: App, entries: List<ListEntry?>, playIfAudio: Boolean) : this(app) {
		val fe = if (playIfAudio) entries.firstOrNull()?.takeIf { !it.isEnabled2 } else null
		task = DirListTask(entries, fe)
	}

	fun openFolderStream(folder: DirEntry): InputStream? = folderEntries[folder]?.openStream()

	/**
	 * On error nothing is stored and onPlaybackError schedules an advance.
	 */
	private fun applyListing(error: String?, lst: MutableList<PlaylistEntry>, folders: Map<DirEntry, ListEntry?>, selectedEntry: ListEntry?) {
		task = null
		if (error == null) {
			tracks = lst
			folderEntries = folders
			listed = true

			// Copied before any shuffle, so originalTracks keeps listing order.
			originalTracks = ArrayList(tracks)
			if (selectedEntry != null) {
				val path = selectedEntry.path2
				// Searches from the end for the selected path; if it is absent, index keeps its
				// value, which is 0 for a new player.
				var i = tracks.size
				while (--i >= 0 && tracks[i].path2 != path);
				if (i >= 0) index = i
			}
			if (canSeek()) {
				// Without a selection, index is moved past the end so shuffleTracks pins no track;
				// example: 3 tracks give index 3, which no swap touches, and it is set to 0
				// afterwards. With a selection, that track moves to position 0.
				if (selectedEntry == null) index = tracks.size
				shuffleTracks()
			}

			for (l in listeners) l.onPlaylistChanged(tracks)
			playCurrent()
		} else onPlaybackError(error)
	}

	/**
	 * Forwards cancel state to the async task that each subclass creates in its init block.
	 */
	private abstract class CancellableTask : Cancelable {
		lateinit var task: Cancelable
		override fun cancel() = task.cancel()
		override fun isCancelled(): Boolean = task.isCancelled
	}

	private inner class DirListTask(
		private val roots: List<ListEntry?>,
		private val entry: ListEntry?,
	) : CancellableTask() {
		private val playlist = mutableListOf<PlaylistEntry>()
		private val folderMap = HashMap<DirEntry, ListEntry?>()

		init {
			task = createAsyncTask(doInBackground = {
				try {
					var items = roots as List<ListEntry>
					// When the entry to play is the first root, its parent folder is listed
					// instead, so neighbouring tracks join and applyListing finds the entry by
					// path.
					if (entry == items.firstOrNull()) {
						entry?.parentDir?.let {
							items = listOf(it)
						}
					}
					for (e in items) addEntry(e)
					null
				} catch (e: Exception) {
					e.messageOrClassName
				}
			}, onPostExecute = {
				applyListing(it, playlist, folderMap, entry)
			}, threadName = "Listing dir")
		}

		private fun listFolder(folder: DirEntry) {
			val entries = try {
				val dl = BaseFileSystem.DirListing(folder, this)
				// The listing gets this task so it can see cancellation; a folder that fails to
				// list is skipped without failing the whole task.
				folder.resolveFileSystem().listChildren(dl)
			} catch (e: BaseFileSystem.FileSystemException) {
				return
			}
			entries.sortWith(app.listingComparator)
			for (e2 in entries) {
				// Checked per entry so cancelling stops a deep recursive walk promptly.
				if (isCancelled()) break
				addEntry(e2)
			}
		}

		private fun addEntry(e2: ListEntry) {
			// A folder.jpg is stored under its parent folder, and a non-audio file is still added
			// when its path matches the selected entry.
			if (e2 is DirEntry) listFolder(e2)
			else if (isAudioEntry(e2)) playlist.add(PlaylistEntry(e2))
			else if (e2.name2.equals("folder.jpg", true)) {
				val parent = requireNotNull(e2.parent)
				folderMap[parent] = e2
			} else if (entry != null && e2.path2 == entry?.path2) playlist.add(PlaylistEntry(e2))
		}
	}

	private fun playCurrent() {
		// Checked first so no further track starts once the count reaches 0.
		if (retriesLeft == 0) {
			app.stopMusic()
			app.browser?.let { Browser.showDonation(it, 3, R.drawable.music_icon, "Music") }
			return
		}
		if (index >= tracks.size) {
			// -1 marks the end; example: with repeat, a 5-track list ends at index 5, becomes -1,
			// and advance one second later plays index 0 after an optional reshuffle.
			index = -1
			if (isRepeat && tracks.isNotEmpty()) {
				if (canSeek()) shuffleTracks()
				postDelayedOnUi(1000, advanceRunnable)
			} else for (l in listeners) l.onPlaybackFinished()
			return
		}
		val track = tracks[index]
		try {
			setSource(track)
			for (l in listeners) l.onTrackChanged(index, tracks.size)
		} catch (e: IOException) {
			// A source that fails to open becomes a playback error, which schedules an advance, so
			// that track is skipped.
			postDelayedCancellable { onPlaybackError(e.messageOrClassName) }
		}
	}

	private fun advance() {
		index++
		playCurrent()
	}

	override fun canSeek(): Boolean = shuffle2

	/**
	 * False only when the current item is an "icy" stream and it is the only track.
	 */
	override val canPause: Boolean get() = !isShuffle || tracks.size > 1

	/**
	 * With repeat on, skipping past the last track wraps to index 0 through playCurrent.
	 */
	override fun canSkipNext(): Boolean = isRepeat || index < tracks.lastIndex

	override fun canSkipPrevious(): Boolean =
		!isShuffle || index > 0

	// true while the current item comes from an Icecast stream
	override val isShuffle: Boolean
		get() = (currentItem as? PlaylistEntry)?.resolveFileSystem()?.scheme == "icy"

	override fun skipNext() {
		if (canSkipNext()) onTrackEnded()
	}

	override fun onTrackEnded() {
		super.onTrackEnded()
		advance()
	}

	override fun onPlaybackError(err: String) {
		super.onPlaybackError(err)
		postDelayedOnUi(500, advanceRunnable)
	}

	override fun onPrepared2() {
		super.onPrepared2()
		// Each prepared track uses one; starting from 2, the third call to playCurrent shows the
		// notice.
		if (retriesLeft != -1) retriesLeft--
	}

	override fun skipPrevious() {
		// Within the first 4000 of position it steps back a track; otherwise it restarts the
		// current one.
		if (index != 0 && getPosition() < 4000) {
			if (index > 0) {
				// The base onTrackEnded is called directly because this class's override would
				// also advance.
				super.onTrackEnded()
				index--
				playCurrent()
			}
		} else {
			seekTo(0)
			play()
		}
	}

	override fun destroy() {
		super.destroy()
		task?.cancel()
	}

	override fun stop() {
		super.stop()
		// Drops any pending delayed advance so it cannot restart stopped playback.
		removeUiCallbacks(advanceRunnable)
	}

	override fun onSeek(i: Int) {
		index = i
		playCurrent()
	}

	override fun onShuffleChanged(enabled: Boolean) {
		isShuffle2 = enabled
	}

	override fun play() {
		// After the list ended, play restarts from the first track.
		if (index == -1) advance()
		else super.play()
	}

	fun removeTrack(i: Int) {
		if (i >= 0 && tracks.size > i) {
			val removed = tracks.removeAt(i)
			originalTracks.remove(removed)
			val selected = index == i
			// Keeps index on the same track when an earlier one is removed; removing the current
			// track plays whichever track moved into its slot, or ends the list if it was last.
			if (index > i) index--
			if (selected) playCurrent()
			else for (l in listeners) {
				l.onPlaylistChanged(tracks)
				l.onTrackChanged(index, tracks.size, false)
			}
		}
	}

	/**
	 * Fisher-Yates shuffle that moves index along with its track, then swaps that track to
	 * position 0 so it plays first and the rest follow in random order.
	 */
	private fun shuffleTracks() {
		var i = tracks.size
		while (--i > 0) {
			val k = Random.nextInt(i + 1)
			if (k != i) {
				if (index == i) index = k
				else if (index == k) index = i
				Collections.swap(tracks, k, i)
			}
		}
		if (index > 0) {
			if (index < tracks.size)
				Collections.swap(tracks, index, 0)
			index = 0
		}
	}

	private var isShuffle2: Boolean
		get() = shuffle2
		set(enable) {
			if (shuffle2 == enable) return
			shuffle2 = enable
			// While loading, only the flag changes; applyListing then shuffles the new list
			// through canSeek.
			if (task == null) {
				if (enable) {
					shuffleTracks()
					for (l in listeners) l.onTrackChanged(index, tracks.size)
				} else {
					// Remembers the current track by path so index can follow it into the original
					// order.
					val curPath: String? = index.takeIf { it >= 0 && tracks.size > it }?.let { tracks[it].path2 }
					tracks = ArrayList(originalTracks)
					if (curPath != null) {
						var i = tracks.size
						while (--i >= 0 && tracks[i].path2 != curPath);
						if (i >= 0) index = i
					}

					for (l in listeners) {
						l.onPlaylistChanged(tracks)
						l.onTrackChanged(index, tracks.size)
					}
				}
			}
		}

	override fun addListener(listener: PlayerListener) {
		super.addListener(listener)
		if (listed) {
			listener.onPlaylistChanged(tracks)
			listener.onTrackChanged(index, tracks.size)
		}
		// Loading covers both a running listing and a track being prepared.
		listener.onLoadingChanged(task != null || isPreparing)
	}

	private inner class PlaylistLoadTask(private val src: Any, private val mime: String) : CancellableTask() {
		/**
		 * Parent for URL entries, with the "icy" scheme that isShuffle checks.
		 */
		private val dirEntry: DirEntry by lazy {
			class DummyFs : DummyFileSystem(app) {
				override val typeName: String = "Icecast"
				override val scheme = "icy"
			}
			DirEntry(DummyFs())
		}
		private val items = ArrayList<PlaylistEntry>()

		init {
			task = createAsyncTask(doInBackground = {
				try {
					val inS: InputStream?
					val dir: DirEntry
					var charSet: Charset? = null
					when (src) {
						is Uri -> {
							// Only file Uris are read; their parent path is the base for relative
							// M3U lines.
							if (!src.isFileScheme) throw IOException("Unsupported scheme: ${src.scheme}")
							inS = app.contentResolver.openInputStream(src) ?: throw FileNotFoundException(src.toString())
							dir = DirEntry(app.localFileSystem)
							dir.setPath(getParentPath(src.pathNotNull) ?: "")
							if (fileExtensionLowerCase(src.pathNotNull) == "m3u8") charSet = Charsets.UTF_8
						}
						is ListEntry -> {
							dir = src.parent!!
							if (src.extensionLowerCase == "m3u8") charSet = Charsets.UTF_8
							inS = src.openStream()
						}
						else -> throw IOException()
					}
					var stream = inS
					if (charSet == null && mime == "audio/x-scpls") {
						val bs = BufferedInputStream(inS)
						charSet = bs.detectCharset()
						stream = bs
					}
					// m3u8 is read as UTF-8, PLS uses a byte-order mark when present, and anything
					// else falls back to Windows-1252.
					val charset = charSet ?: Charset.forName("Windows-1252")
					val bs = BufferedReader(InputStreamReader(stream, charset))
					when (mime) {
						"audio/x-mpegurl", "audio/mpegurl" -> parseM3u(bs, dir)
						"audio/x-scpls" -> parseScpls(bs)
						else -> throw IllegalStateException()
					}
					null
				} catch (e: IOException) {
					e.messageOrClassName
				}
			}, onPostExecute = {
				applyListing(it, items, emptyMap(), null)
			}, threadName = "Listing dir")
		}

		/**
		 * Peeks at up to three bytes for a UTF-8 or UTF-16 byte-order mark and resets, so the
		 * reader still starts at the first byte; mark needs the BufferedInputStream wrapper.
		 */
		private fun InputStream.detectCharset(): Charset? {
			val bs = ByteArray(3)
			mark(3)
			try {
				val n = read(bs)
				if (n >= 3 && bs[0] == 0xef.toByte() && bs[1] == 0xbb.toByte() && bs[2] == 0xbf.toByte())
					return Charsets.UTF_8
				if (n >= 2 && bs[0] == 0xfe.toByte() && bs[1] == 0xff.toByte())
					return Charsets.UTF_16BE
				if (n >= 2 && bs[0] == 0xff.toByte() && bs[1] == 0xfe.toByte())
					return Charsets.UTF_16LE
				return null
			} finally {
				reset()
			}
		}

		private fun addPath(path: String) {
			val p = Uri.parse(path).toString()
			val a = PlaylistEntry(dirEntry, p)
			a.isStream = true
			items.add(a)
		}

		private fun parseM3u(bs: BufferedReader, dir: DirEntry) {
			// Caches each folder's children so lines sharing a folder list it once; a failed
			// listing is logged and cached as whatever entries it holds.
			val fsCache = HashMap<DirEntry, EntryList>()
			val listChildren = { d: DirEntry ->
				fsCache.getOrPut(d) {
					val dl = BaseFileSystem.DirListing(d)
					try {
						d.resolveFileSystem().listChildren(dl)
					} catch (e: Exception) {
						App.log("Can't list dir: $d")
					}
					dl.entries
				}
			}
			while (true) {
				var line = (bs.readLine() ?: break).trim()
				if (line.isEmpty() || line[0] == '#') continue
				if (line.isHttpUrl()) {
					addPath(line)
					continue
				}
				// Example: "Music\Album\01.mp3" becomes "Music/Album/01.mp3", walks into Music
				// then Album by name and adds 01.mp3 if found; lines that don't resolve are
				// dropped.
				line = line.replace('\\', '/').removePrefix("./")
				if (line.startsWith('/') || line.startsWith("..")) {
					App.log("m3u path not supported: $line")
					continue
				}
				val name = afterLastSlash(line)
				val folders = getParentPath(line)?.split('/') ?: emptyList()
				var d: DirEntry? = dir
				for (f in folders) {
					d = listChildren(d!!).firstOrNull {
						it.name2 == f
					} as DirEntry?
					if (d == null) break
				}
				if (d != null) {
					val match = listChildren(d).firstOrNull { it.name2 == name }
					if (match != null) items.add(PlaylistEntry(match))
				}
			}
		}

		private fun parseScpls(bs: BufferedReader) {
			// 0 expects the header, 1 reads entries; a first line other than exactly "[playlist]"
			// fails with an IOException reported as the load error.
			var state = 0
			while (true) {
				val line = bs.readLine() ?: return
				if (state == 0) {
					if (line == "[playlist]") state++
					else throw IOException("Invalid playlist")
				} else if (state == 1 && line.startsWith("File")) {
					// The '=' is searched from index 4, so File1= and File12= both work; only http
					// and https values are kept, and other keys are ignored.
					val i = line.indexOf('=', 4)
					if (i == -1) continue
					val path = line.substring(i + 1).trim()
					if (path.isHttpUrl())
						addPath(path)
				}
			}
		}
	}

	companion object {
		private fun String.isHttpUrl() = startsWith("http://") || startsWith("https://")

		/**
		 * True only for a FileEntry whose normalized MIME type has major type "audio".
		 */
		fun isAudioEntry(e: ListEntry) = (e as? FileEntry)?.normalizedMimeType?.let { MimeUtils.getMajorType(it) } == "audio"
	}
}
