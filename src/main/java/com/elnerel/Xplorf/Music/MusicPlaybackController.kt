/*
 * Plays one current item, either a Uri or a playlist entry, through an Android MediaPlayer wrapped
 * in a private engine, and mirrors its state into a MediaSession and a set of listeners. setSource
 * works out a playable Uri, serving schemes the player can't open through a local HTTP or ICY
 * stream source. It then builds an engine that prepares asynchronously and starts a background
 * metadata load, and onPrepared2 calls play once preparation ends. While the tick is scheduled it
 * pushes the position to listeners and the session once a second and counts down the sleep timer.
 * Album art loads in a separate cancellable job keyed by folder or by album and artist, and stop
 * or destroy must release the engine, jobs, receivers and wake lock.
 */
package com.elnerel.Xplorf.Music

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.PowerManager
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import com.selrevan.id3v2.MpegFrameReader
import com.selrevan.id3v2.StreamSource
import com.selrevan.util.Cancelable
import com.selrevan.util.CancelStatus
import com.selrevan.util.beforeLastDot
import com.selrevan.util.createAsyncTask
import com.selrevan.util.messageOrClassName
import com.selrevan.util.getParentPath
import com.selrevan.util.pathNotNull
import com.selrevan.util.postDelayedOnUi
import com.selrevan.util.postDelayedCancellable
import com.selrevan.util.removeUiCallbacks
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.Music.AlbumArtCache
import com.elnerel.Xplorf.entry.AudioEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.FileEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.utils.HttpServer
import com.elnerel.Xplorf.utils.StreamHttpServer
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashSet

/**
 * Subclasses supply skipping and choose what to play; the constructor registers broadcast
 * receivers and activates the session, so each instance has to end with destroy to unregister
 * them.
 */
abstract class MusicPlaybackController(protected val app: App) {
	/**
	 * Mutable display data for the current track; duration -1 and trackIndex 0 mean unknown, and
	 * isLoaded marks info guessed from the file name rather than read from tags.
	 */
	class TrackInfo() {
		var title: String? = null
		var artist: String? = null
		var album: String? = null
		var duration: Int = -1
		var trackIndex: Int = 0
		var albumArt: Bitmap? = null
		var isLoaded: Boolean = false
		/** No album art is fetched from the net for this track. */
		var skipArtDownload = false
		val path: String? = null

		/**
		 * Builds display info from metadata the audio entry already holds, used when a playlist
		 * entry has metadataLoaded set so its tags need not be read again.
		 */
		constructor(ae: AudioEntry) : this() {
			title = ae.title2
			artist = ae.artist2
			album = ae.album2
			trackIndex = ae.trackIndex2
			duration = ae.duration2
		}
	}

	/**
	 * An audio item of the play queue pointing at its list entry; built from a parent folder and a
	 * name, entry is the object itself, so names read from playlist files need no separate file
	 * entry.
	 */
	class PlaylistEntry : AudioEntry {
		val entry: ListEntry
		var metadataLoaded = false
		/** An internet stream named in a playlist file, not a file. */
		var isStream = false

		constructor(parent: DirEntry, name: String) : super(parent.onBind()) {
			this.parent = parent
			pathPrefix = parent.path2
			this.name = name
			entry = this
		}

		constructor(le: ListEntry) : super(le) {
			entry = le
		}

		/**
		 * Writes the info into the entry only when it has no JSON metadata yet, copying just
		 * non-null strings and positive duration and index. metadataLoaded is set either way, so
		 * MetadataLoader later copies this entry instead of rereading tags.
		 */
		fun applyTrack(f: TrackInfo) {
			if (toJson() == null) {
				setMetadata(
					AudioEntry.Metadata().apply {
						f.album?.let { album = it }
						f.artist?.let { artist = it }
						f.title?.let { title = it }
						if (f.duration > 0)
							duration = f.duration
						if (f.trackIndex > 0)
							trackIndex = f.trackIndex
					},
				)
			}
			metadataLoaded = true
		}
	}

	/**
	 * Callbacks through which UI parts follow the controller; addListener sends the current track
	 * and position to a new listener right away.
	 */
	interface PlayerListener {
		fun onDestroy()
		fun onPlaylistChanged(entries: List<PlaylistEntry>)
		fun onPreparingChanged(prep: Boolean)
		fun onTrackChanged(track: TrackInfo)
		fun onPositionChanged(position: Int)
		fun onPause()
		fun onResume()
		fun onReset()
		fun onReady()
		fun updatePlaylistPosition(newPos: Int, oldPos: Int, scroll: Boolean = true)
		/** The playlist moved to track index of count. */
		fun onTrackChanged(index: Int, count: Int, scroll: Boolean = true)
		fun onPlaybackFinished()
		fun onLoadingChanged(loading: Boolean)
	}

	/**
	 * Holds a Uri or a PlaylistEntry once setSource ran; setSource throws for any other type.
	 */
	protected var currentItem: Any? = null;private set
	/**
	 * Local server feeding the player when the entry's scheme is not directly playable; closed and
	 * cleared in stop.
	 */
	private var currentSource: HttpServer? = null
	/**
	 * True from engine creation until onPrepared2; the engine reports no duration while it is set.
	 */
	private var preparing = false
	val listeners = HashSet<PlayerListener>()
	private var engine: Engine? = null
	/**
	 * Play state as last set by play and pause; isPlaying asks the engine instead.
	 */
	private var playing = false
	/**
	 * Key of the last finished art job: the album:artist key it was started with, or the folder
	 * key from artKey when a folder image was opened.
	 */
	private var lastArtKey: String? = null
	private var albumArt: Bitmap? = null
	private var artJob: Cancelable? = null
	private var metaJob: Cancelable? = null
	private var shuffle = false
	private var repeat = false
	/**
	 * Whether music was playing when output became noisy, so plugging a headset back in resumes
	 * it; play clears it.
	 */
	private var resumeOnPlug: Boolean = false
	private val noisyReceiver: BroadcastReceiver
	/**
	 * Not reference counted, so one release drops it however many times play or setSource acquired
	 * it.
	 */
	private val wakeLock: PowerManager.WakeLock
	private val screenReceiver: BroadcastReceiver?
	val isPlaying: Boolean get() = engine?.isPlaying() == true

	protected val stateBuilder: PlaybackState.Builder
	protected val mediaSession: MediaSession

	init {
		wakeLock = (app.getSystemService(Context.POWER_SERVICE) as PowerManager)
			.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xplore:MusicPlayer")
			.apply { setReferenceCounted(false) }
		noisyReceiver = object : BroadcastReceiver() {
			override fun onReceive(ctx: Context, intent: Intent) {
				when (intent.action) {
					AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
						App.log("Becoming noisy")
						// Read before pause, which clears playing.
						resumeOnPlug = playing
						pause()
					}
					Intent.ACTION_HEADSET_PLUG -> {
						// The sticky plug broadcast delivered on registration reports the old
						// state rather than a new plug, so it is skipped.
						if (isInitialStickyBroadcast)
							return
						val plugState = intent.getIntExtra("state", -1)
						App.log("Headset plug: $plugState")
						// A state of 1 means a headset was plugged in.
						if (plugState == 1) {
							if (resumeOnPlug)
								resume()
						}
					}
					else -> App.warn("Unexpected action: ${intent.action}")
				}
			}
		}

		app.registerReceiver(noisyReceiver, IntentFilter().apply {
			addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
			addAction(Intent.ACTION_HEADSET_PLUG)
		})
		// Uses the stored preference, falling back to false when none was saved.
		repeat = app.prefs.getBoolean(PREF_REPEAT, repeat)

		// Actions offered to media controllers; the session callback below maps each one onto the
		// controller.
		stateBuilder = PlaybackState.Builder().setActions(
			PlaybackState.ACTION_PLAY_PAUSE or
					PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
					PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
					PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_STOP,
		)

		mediaSession = MediaSession(app, "X-plore Music").apply {
			@Suppress("DEPRECATION")
			setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
			setCallback(object : MediaSession.Callback() {
				override fun onPause() {
					this@MusicPlaybackController.pause()
				}

				override fun onPlay() {
					resume()
				}

				override fun onSkipToNext() {
					// Session skips respect canSkipNext and canSkipPrevious, while handleMediaKey
					// skips without asking.
					if (canSkipNext())
						skipNext()
				}

				override fun onSkipToPrevious() {
					if (canSkipPrevious())
						skipPrevious()
				}

				override fun onSeekTo(pos: Long) {
					this@MusicPlaybackController.seekTo(pos.toInt())
				}

				override fun onStop() {
					app.stopMusic()
				}
			})
			// Tapping the session's UI opens the player screen with connect_to_player set.
			setSessionActivity(
				PendingIntent.getActivity(
					/* context = */ app,
					/* requestCode = */ 0,
					/* intent = */ Intent(app, MusicPlayerUi::class.java).apply {
						putExtra("connect_to_player", true)
					},
					/* flags = */ PendingIntent.FLAG_UPDATE_CURRENT,
				),
			)
			isActive = true
		}

		// Exists only when the auto pause preference is on; when null it is neither registered nor
		// unregistered.
		screenReceiver = if (app.prefs.getBoolean("music_auto_pause", false)) {
			object : BroadcastReceiver() {
				private var pausedByScreenOff = false

				override fun onReceive(context: Context, intent: Intent?) {
					when (intent?.action) {
						Intent.ACTION_SCREEN_OFF -> {
							// Set before pausing so screen on resumes only playback that screen
							// off paused.
							pausedByScreenOff = true
							pause()
						}

						Intent.ACTION_SCREEN_ON -> {
							if (pausedByScreenOff)
								resume()
							pausedByScreenOff = false
						}
					}
				}
			}
		} else null
		if (screenReceiver != null) {
			app.registerReceiver(
				screenReceiver,
				IntentFilter().apply {
					addAction(Intent.ACTION_SCREEN_ON)
					addAction(Intent.ACTION_SCREEN_OFF)
				},
			)
		}
	}

	/**
	 * Stops playback first, then ends the session, tells listeners and unregisters both receivers;
	 * the controller is not usable afterwards.
	 */
	open fun destroy() {
		stop()
		mediaSession.isActive = false
		mediaSession.release()
		listeners.forEach { it.onDestroy() }
		app.unregisterReceiver(noisyReceiver)
		wakeLock.release()
		if (screenReceiver != null)
			app.unregisterReceiver(screenReceiver)
	}

	/**
	 * pause runs before stop so the session shows paused and the wake lock is released while the
	 * engine still exists.
	 */
	protected open fun onPlaybackError(err: String) {
		pause()
		stop()
		App.log("error $err")
	}

	open fun onShuffleChanged(value: Boolean) {}

	fun removeListener(e: PlayerListener) {
		listeners.remove(e)
	}

	/**
	 * Drops the engine, every background job and the tick, then closes the local source; playing,
	 * the session state and the wake lock are left to pause.
	 */
	open fun stop() {
		releaseEngine()
		cancelArtJob()
		cancelAllJobs()
		cancelTicker()
		currentSource?.close()
		currentSource = null
	}

	fun resume() {
		play()
		listeners.forEach { it.onResume() }
	}

	open fun onSeek(value: Int) {}

	/**
	 * Without an engine the seek is dropped; the engine defers it while not playing.
	 */
	fun seekTo(pos: Int) {
		engine?.seekTo2(pos)
	}

	fun pause() {
		// Only a playing controller updates the session and notifies onPause, but the wake lock is
		// released in every case.
		if (playing) {
			cancelTicker()
			engine?.pause2()
			stateBuilder.setState(PlaybackState.STATE_PAUSED, getPosition().toLong(), 0.0f)
			mediaSession.setPlaybackState(stateBuilder.build())
			playing = false
			listeners.forEach { it.onPause() }
		}
		wakeLock.release()
	}

	abstract fun skipPrevious()

	abstract fun skipNext()

	/**
	 * Acts on key down only so each press runs once; STOP pauses instead of stopping.
	 */
	fun handleMediaKey(ke: KeyEvent) {
		if (ke.action == KeyEvent.ACTION_DOWN) {
			when (ke.keyCode) {
				KeyEvent.KEYCODE_MEDIA_PLAY -> if (!playing) play()
				KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP -> pause()
				KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> if (playing) pause() else play()
				KeyEvent.KEYCODE_MEDIA_NEXT -> skipNext()
				KeyEvent.KEYCODE_MEDIA_PREVIOUS -> skipPrevious()
			}
		}
	}

	@SuppressLint("WakelockTimeout")
	open fun play() {
		// Before setSource has built an engine there is nothing to start.
		if (engine == null)
			return
		wakeLock.acquire()
		cancelTicker()
		// Cancelling first keeps a single tick chain; the first tick runs at once.
		postDelayedOnUi(0, tickTask)
		// The engine requests audio focus and starts the player only if focus is granted.
		engine?.start()
		stateBuilder.setState(PlaybackState.STATE_PLAYING, getPosition().toLong(), 1.0f)
		mediaSession.setPlaybackState(stateBuilder.build())
		playing = true
		resumeOnPlug = false
	}

	/**
	 * Reads track info for a Uri or PlaylistEntry on a background thread: first the MPEG frame
	 * reader, then MediaMetadataRetriever, and last a title guessed from the file name.
	 * durationScan is passed to MpegFrameReader.
	 */
	class MetadataLoader(
		private val ctx: Context,
		private val src: Any,
		private val durationScan: Boolean,
	) {
		private var info = TrackInfo()

		/**
		 * Lets the frame reader open http and content Uris; length stays -1 unless a content
		 * descriptor reports one.
		 */
		private inner class UriDataSource(private val uri: Uri) : StreamSource {
			private var length: Long = -1L
			private val scheme = uri.scheme

			init {
				if (scheme == "content") {
					try {
						// Failures here are ignored and leave the length unknown.
						ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use {
							length = it.length
						}
					} catch (_: Exception) {
					}
				}
			}

			override fun openStream(position: Long): InputStream {
				return when (scheme) {
					"http" -> {
						val url = URL(uri.toString())
						try {
							(url.openConnection() as HttpURLConnection).inputStream
						} catch (e: ArrayIndexOutOfBoundsException) {
							// Turned into IOException so the catch in loadFromStream handles it.
							throw IOException(e.message)
						}
					}
					"content" -> {
						try {
							// A null stream becomes FileNotFoundException, which is an
							// IOException.
							ctx.contentResolver.openInputStream(uri) ?: throw FileNotFoundException()
						} catch (e: SecurityException) {
							throw IOException("Can't open content uri", e)
						}
					}
					else -> throw IOException("Invalid scheme: ${scheme!!}")
				}
			}

			override fun length() = length
		}

		/**
		 * Returns true only when a tag was found; a playlist entry that is not a FileEntry, other
		 * sources and I/O errors give false so load falls back to loadFromTags.
		 */
		private fun loadFromStream(): Boolean {
			val ds: StreamSource? = when (val item = src) {
				is PlaylistEntry -> (item.entry as? FileEntry)?.FileStreamSource()
				is Uri -> UriDataSource(item)
				else -> return false
			}

			if (ds == null)
				return false

			return try {
				val stream = MpegFrameReader(ds, durationScan)
				val tag = stream.tag
				if (tag != null) {
					info.title = tag.artist
					info.album = tag.genre
					info.apply {
						duration = stream.duration
						parseTrackIndex(tag.track)
					}
					info.artist = tag.version

					// The embedded picture is decoded and scaled to the screen; running out of
					// memory on a large image only loses the art.
					val art = tag.frame?.data
					if (art != null) {
						try {
							info.albumArt = BitmapFactory.decodeByteArray(art, 0, art.size)
								?.let {
									AlbumArtCache.scaleToScreen(ctx, it)
								}
						} catch (e: OutOfMemoryError) {
							e.printStackTrace()
						}
					}
					true
				} else
					false
			} catch (e: IOException) {
				false
			}
		}

		/**
		 * Keeps the leading digits of a track tag, so "7/12" gives 7 and "03" gives 3; a tag not
		 * starting with a digit leaves trackIndex unchanged.
		 */
		private fun parseTrackIndex(s0: String?) {
			var s: String = s0 ?: return
			if (s.isEmpty())
				return
			for (i in s.indices) {
				if (!s[i].isDigit()) {
					s = s.substring(0, i)
					break
				}
			}
			if (s.isNotEmpty()) {
				try {
					info.trackIndex = s.toInt()
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
		}

		/**
		 * A playlist entry with metadata already loaded is copied into info and reported as false
		 * without reading anything. Any exception yields false, possibly with info partly filled.
		 */
		private fun loadFromTags(): Boolean {
			try {
				val uri: Uri = when (val item = src) {
					is Uri -> item
					is PlaylistEntry -> {
						if (item.metadataLoaded) {
							info = TrackInfo(item)
							return false
						}
						val le = item.entry
						// Uses the entry's own Uri when its scheme is supported, else a file Uri
						// of its path.
						le.onBind().getUriForEntry(le).let {
							if (isSupportedScheme(it.scheme))
								it
							else
								Uri.fromFile(File(le.path))
						}
					}
					else -> return false
				}
				val retr = android.media.MediaMetadataRetriever()
				try {
					when (uri.scheme) {
						// null and file schemes are read by path; any other scheme outside these
						// four, https included, returns false.
						null -> retr.setDataSource(uri.path)
						"file" -> retr.setDataSource(uri.path)
						"content" -> retr.setDataSource(ctx, uri)
						"http" -> retr.setDataSource(uri.toString(), emptyMap())
						else -> return false
					}

					// Maps empty values to null and trims the rest, so blank tags stay unknown.
					fun MediaMetadataRetriever.extract(key: Int): String? {
						return extractMetadata(key)?.let { s ->
							if (s.isEmpty()) null else s.trim()
						}
					}

					info.apply {
						album = retr.extract(MediaMetadataRetriever.METADATA_KEY_ALBUM)
						artist = retr.extract(MediaMetadataRetriever.METADATA_KEY_ARTIST)
						title = retr.extract(MediaMetadataRetriever.METADATA_KEY_TITLE)
						parseTrackIndex(retr.extract(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER))
					}
					return true
				} finally {
					// Runs on every exit, including the early return for an unknown scheme.
					retr.release()
				}
			} catch (e: Exception) {
			}

			return false
		}

		/**
		 * Strips a leading number, one dot and following spaces from a file-derived title, taking
		 * the number as trackIndex if none is known: "05. Song" gives index 5 and title "Song",
		 * "12 Song" gives 12 and "Song". A title of only digits becomes empty.
		 */
		private fun splitTrackNumber() {
			val title = info.title ?: ""
			var pos = 0
			while (pos < title.length && title[pos].isDigit()) pos++
			if (info.trackIndex == 0 && pos > 0) {
				try {
					info.trackIndex = title.substring(0, pos).toInt()
				} catch (_: NumberFormatException) {}
			}
			if (pos < title.length && title[pos] == '.') pos++
			while (pos < title.length && title[pos] == ' ') pos++
			if (pos > 0) info.title = title.substring(pos)
		}

		/**
		 * If no reader gave a title, a playlist entry supplies its file name without extension as
		 * title and its folder name as artist, and isLoaded marks that guess.
		 */
		fun load(): TrackInfo {
			if (!loadFromStream())
				loadFromTags()
			if (info.title.isNullOrEmpty()) {
				(src as? PlaylistEntry)?.let { item ->
					val le = item.entry
					info.title = beforeLastDot(le.name2)
					splitTrackNumber()
					if (info.artist == null)
						info.artist = le.parent?.name2
					info.isLoaded = true
				}
			}
			return info
		}
	}

	protected open fun onTrackEnded() = stop()

	/**
	 * Plays a single Uri; setSource runs on a posted callback after construction, and an
	 * IOException from setting the source becomes a playback error.
	 */
	class UriPlaybackController(app: App, val uri: Uri) : MusicPlaybackController(app) {

		init {
			postDelayedCancellable {
				try {
					setSource(uri)
				} catch (e: IOException) {
					onPlaybackError(e.messageOrClassName)
				}
			}
		}

		override fun skipPrevious() {}
		override fun skipNext() {}
		override fun canSeek(): Boolean = false

		// A single track has nowhere to go: rewinds, reports position 0, then replays when repeat
		// is on or pauses.
		override fun onTrackEnded() {
			seekTo(0)
			listeners.forEach { it.onPositionChanged(0) }
			if (isRepeat)
				play()
			else
				pause()
		}
	}

	/**
	 * Makes loaded info the current track, reusing cached art: when the album:artist key matches
	 * lastArtKey, or when lastArtKey is the current item's folder key. A new art job starts only
	 * if the track still has no art and the cache does not match; e.g. the next track of the same
	 * album takes the cached bitmap and starts no job.
	 */
	private fun publishTrack(m: TrackInfo) {
		val key = "${m.album}:${m.artist}"
		if (m.albumArt == null && lastArtKey == key)
			m.albumArt = albumArt
		else if (albumArt != null) {
			lastArtKey?.let { k ->
				if (k == artKey(currentItem))
					m.albumArt = albumArt
			}
		}

		track = m
		listeners.forEach { it.onTrackChanged(track) }
		updateSessionMetadata()
		if (m.albumArt == null && (lastArtKey != key || albumArt == null))
			loadAlbumArt(m, key)
	}

	/**
	 * Sends the whole current track to the session; called after each track or art change so
	 * controllers stay in step.
	 */
	private fun updateSessionMetadata() {
		mediaSession.setMetadata(
			MediaMetadata.Builder()
				.putString(MediaMetadata.METADATA_KEY_ALBUM, track.album)
				.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, track.albumArt)
				.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, track.trackIndex.toLong())
				.putLong(MediaMetadata.METADATA_KEY_DURATION, track.duration.toLong())
				.putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist)
				.putString(MediaMetadata.METADATA_KEY_TITLE, track.title)
				.build(),
		)
	}

	val mediaSessionToken: MediaSessionCompat.Token get() {
		return MediaSessionCompat.Token.fromToken(mediaSession.sessionToken)
	}

	open val isCurrentFolderLoop: Boolean get() = false
	var isRepeat: Boolean
		get() = repeat
		set(value) {
			repeat = value
		}
	open val isShuffle: Boolean get() = shuffle

	/**
	 * Milliseconds left before music stops, 0 meaning off; the tick subtracts 1000 each run.
	 */
	var sleepTimer: Int = 0
	private var track: TrackInfo = TrackInfo()

	open fun canSkipNext() = false
	open fun canSkipPrevious() = false

	open fun canSeek() = true

	/** Whether pausing makes sense for what plays now. */
	open val canPause: Boolean get() = true
	/**
	 * Clears preparing and starts playback before telling listeners the engine is ready.
	 */
	protected open fun onPrepared2() {
		preparing = false
		play()
		listeners.forEach {
			it.onPreparingChanged(false)
			it.onReady()
		}
	}

	@SuppressLint("WakelockTimeout")
	protected fun setSource(src: Any) {
		wakeLock.acquire()
		currentItem = src
		releaseEngine()
		val uri = when (val h = currentItem) {
			is Uri -> h
			is PlaylistEntry -> {
				val m = h.entry
				var uri = m.onBind().getUriForEntry(m)
				when (uri.scheme) {
					// Schemes the player can't open go through a local source whose url is played
					// instead; icy streams also report titles.
					!in SUPPORTED_SCHEMES ->
						if (uri.scheme == "icy") {
							var lastTitle: String? = null
							// Skips a title equal to the last one and posts the publish through
							// postDelayedCancellable instead of calling publishTrack inline.
							val onTitle: (String) -> Unit = { title ->
								if (lastTitle != title) {
									lastTitle = title
									val tr = TrackInfo()
									if (title.isNotEmpty()) {
										// The pattern's first group is taken as artist and the
										// second as title; a title that doesn't match is shown
										// whole.
										val m = ShoutcastSource.titlePattern.matcher(title)
										if (m.find()) {
											tr.artist = m.group(1)?.trim()
											tr.title = m.group(2)?.trim()
										} else
											tr.title = title
									}
									postDelayedCancellable { publishTrack(tr) }
								}
							}

							currentSource = ShoutcastSource(h.path2, app.userAgent, onTitle)
							uri = Uri.parse(currentSource!!.url)
						} else {
							currentSource = StreamHttpServer(m, null, null, 0)
							uri = Uri.parse(currentSource!!.url)
						}
					else -> {
					}
				}
				uri
			}
			else -> throw IllegalArgumentException()
		}

		engine = MediaPlayerEngine(uri)
		preparing = true
		listeners.forEach { it.onPreparingChanged(true) }
		cancelAllJobs()
		// Clears the old title and index so listeners don't show the previous track while the new
		// one loads.
		track.apply {
			title = null
			trackIndex = 0
		}
		(currentItem as? PlaylistEntry)?.let {
			if (it.metadataLoaded)
				track = TrackInfo(it)
		}
		listeners.forEach { it.onTrackChanged(track) }
		updateSessionMetadata()
		// ICY streams get their info from stream titles, so no metadata job runs for them.
		if (currentSource !is ShoutcastSource) {
			metaJob = createAsyncTask(
				threadName = "Metadata Retriever",
				doInBackground = { _ -> MetadataLoader(app, src, true).load() },
				onPostExecute = {
					metaJob = null
					publishTrack(it)
				},
			)
		}
	}

	/**
	 * A position of -1 means no engine, so nothing is sent.
	 */
	open fun addListener(e: PlayerListener) {
		listeners.add(e)
		e.onTrackChanged(track)
		getPosition().let { if (it != -1) e.onPositionChanged(it) }
	}

	/**
	 * Synchronized so release and clearing happen together for any thread calling it.
	 */
	protected fun releaseEngine() {
		synchronized(this) {
			engine?.release()
			engine = null
		}
	}

	/**
	 * Wraps one MediaPlayer for one Uri and handles audio focus; preparation starts in the
	 * constructor and onPrepared hands control back to the controller.
	 */
	private inner class MediaPlayerEngine(uri: Uri) : Engine,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnPreparedListener,
		AudioManager.OnAudioFocusChangeListener {
		private val player = MediaPlayer().apply {
			setOnCompletionListener(this@MediaPlayerEngine)
			setOnInfoListener(this@MediaPlayerEngine)
			setOnErrorListener(this@MediaPlayerEngine)
			setOnBufferingUpdateListener(this@MediaPlayerEngine)
			setOnPreparedListener(this@MediaPlayerEngine)
			setDataSource(app, uri)
		}
		private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		private var pausedByFocus = false
		/**
		 * A seek requested while not playing, applied on the next start; -1 means none.
		 */
		private var pendingSeek: Int = -1

		init {
			try {
				player.prepareAsync()
			} catch (e: IllegalStateException) {
				throw IOException(e.message)
			}
		}

		/**
		 * Restores full volume after ducking, applies a deferred seek, then starts; an
		 * IllegalStateException when setting volume returns without starting.
		 */
		private fun startPlayer() {
			try {
				player.setVolume(1f, 1f)
			} catch (e: IllegalStateException) {
				e.printStackTrace()
				return
			}
			pendingSeek.let { seek ->
				if (seek != -1) {
					player.seekTo(seek)
					pendingSeek = -1
				}
			}
			player.start()
		}

		override fun isPlaying() = player.isPlaying

		override fun seekTo2(pos: Int) {
			if (isPlaying())
				player.seekTo(pos)
			else
				pendingSeek = pos
		}

		/**
		 * Nothing is reported while the engine prepares, so the callback may never run.
		 */
		override fun requestDuration(cb: (Int) -> Unit) {
			if (!isPreparing)
				cb(player.duration)
		}

		/**
		 * Focus is kept when the pause came from a focus loss, so AUDIOFOCUS_GAIN can still arrive
		 * and resume.
		 */
		override fun pause2() {
			if (!pausedByFocus)
				audioManager.abandonAudioFocus(this)
			player.pause()
		}

		override fun getPosition2(): Int = player.currentPosition

		/**
		 * Both loss kinds call the controller's pause, whose pause2 sees pausedByFocus already set
		 * and keeps focus; ducking lowers volume to 20%; gain resumes what a focus loss paused, or
		 * else restores volume through startPlayer.
		 */
		override fun onAudioFocusChange(focusChange: Int) {
			when (focusChange) {
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
					try {
						pausedByFocus = isPlaying()
						pause()
					} catch (e: IllegalStateException) {
						e.printStackTrace()
					}
				}
				AudioManager.AUDIOFOCUS_LOSS -> {
					try {
						pausedByFocus = isPlaying()
						pause()
					} catch (e: IllegalStateException) {
						e.printStackTrace()
					}
				}
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
					try {
						if (player.isPlaying)
							player.setVolume(0.2f, 0.2f)
					} catch (e: IllegalStateException) {
						e.printStackTrace()
					}
				}
				AudioManager.AUDIOFOCUS_GAIN -> {
					if (pausedByFocus) {
						pausedByFocus = false
						this@MusicPlaybackController.resume()
					} else
						startPlayer()
				}
			}
		}

		override fun onCompletion(mp: MediaPlayer) {
			onTrackEnded()
		}

		/**
		 * Returning true marks the info as handled.
		 */
		override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
			App.log("Info $what")
			return true
		}

		/**
		 * Returning true stops MediaPlayer from also calling onCompletion after the error.
		 */
		override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
			onPlaybackError("Media player error $what")
			return true
		}

		override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
		}

		override fun onPrepared(mp: MediaPlayer) = this@MusicPlaybackController.onPrepared2()

		/**
		 * Pauses and gives up focus, then releases the player on a background task rather than on
		 * the calling thread.
		 */
		override fun release() {
			pause2()
			createAsyncTask(
				doInBackground = { player.release() },
				onPostExecute = {},
			)
		}

		override fun start() {
			val err = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
			if (err == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				startPlayer()
			}
		}
	}

	private interface Engine {
		fun isPlaying(): Boolean
		fun start()
		fun pause2()
		fun seekTo2(pos: Int)
		fun getPosition2(): Int
		fun requestDuration(cb: (Int) -> Unit)
		fun release()
	}

	/**
	 * Opens the browser at the current item's path; does nothing when there is no current item.
	 */
	fun openInBrowser(act: Activity) {
		val path = when (val h = currentItem) {
			is Uri -> h.path
			is PlaylistEntry -> h.fullPath
			else -> return
		}
		act.startActivity(
			Intent(Intent.ACTION_VIEW, null, act, Browser::class.java)
				.putExtra("goToPath", path),
		)
	}

	private fun cancelTicker() {
		removeUiCallbacks(tickTask)
	}

	/**
	 * Reports the position to listeners and the session, counts the sleep timer down and
	 * reschedules itself after a second; when the timer runs out it stops music and does not
	 * reschedule. Example: 2500 becomes 1500, then 500, then -500, which is set to 0 and stops.
	 */
	private val tickTask: Runnable = object : Runnable {
		override fun run() {
			val pos = this@MusicPlaybackController.getPosition()
			listeners.forEach { it.onPositionChanged(pos) }

			stateBuilder.setState(
				if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
				pos.toLong(), 1.0f,
			)
			mediaSession.setPlaybackState(stateBuilder.build())

			if (sleepTimer != 0) {
				sleepTimer -= 1000
				if (sleepTimer <= 0) {
					sleepTimer = 0
					app.stopMusic()
					return
				}
			}

			postDelayedOnUi(1000, this)
		}
	}

	private fun cancelArtJob() {
		artJob?.cancel()
		artJob = null
	}

	private fun cancelAllJobs() {
		cancelArtJob()
		metaJob?.cancel()
		metaJob = null
	}

	/**
	 * First looks for folder.jpg beside the current item; if none is found and the track has an
	 * artist and was not guessed from the file name, AlbumArtCache is asked with both flags true.
	 * keyRef switches to the folder key when a folder image was opened, so later tracks of that
	 * folder reuse it.
	 */
	private fun loadAlbumArt(info: TrackInfo, key: String) {
		cancelArtJob()
		var keyRef: String? = key
		val loadArt = {
			try {
				when (val o = currentItem) {
					is Uri -> {
						val folderPath = getParentPath(o.toString())
						app.contentResolver.openInputStream(Uri.parse("$folderPath/folder.jpg"))
					}
					is PlaylistEntry -> {
						// Only a PlaylistPlayer can open a folder stream for an entry.
						if (this is PlaylistPlayer) {
							val f = o.entry.parent ?: throw IllegalArgumentException("Required value was null.")
							openFolderStream(f)
						}
						else
							null
					}
					else -> null
				}?.use { s ->
					keyRef = artKey(currentItem)
					AlbumArtCache.scaleToScreen(app, BitmapFactory.decodeStream(s))
				}
			} catch (e: FileNotFoundException) {
				null
			} catch (e: Exception) {
				e.printStackTrace()
				null
			} ?: if (
				info.artist == null ||
					info.isLoaded
			)
				null
			else
				AlbumArtCache.getAlbumArt(app, info, true, true)
		}
		// On completion stores result and key as the cache publishTrack reads, and updates the
		// current track even when no art was found.
		artJob = createAsyncTask(
			doInBackground = { _: CancelStatus -> loadArt() },
			onPostExecute = { res ->
				artJob = null
				lastArtKey = keyRef
				albumArt = res
				track.albumArt = albumArt
				listeners.forEach { it.onTrackChanged(track) }
				updateSessionMetadata()
			},
		)
	}

	/**
	 * -1 when no engine exists.
	 */
	fun getPosition(): Int = engine?.getPosition2() ?: -1

	fun requestEngineDuration(cb: (Int) -> Unit) {
		engine?.requestDuration(cb)
	}

	protected val isPreparing: Boolean get() = preparing

	/**
	 * Folder key shared by all items of one folder, built from currentItem and compared with
	 * lastArtKey.
	 */
	private fun artKey(o: Any?): String? {
		return when (val h = currentItem) {
			is Uri -> "folder.jpg::" + getParentPath((o as Uri).pathNotNull)
			is PlaylistEntry -> "folder.jpg::${getParentPath(h.fullPath)}"
			else -> null
		}
	}

	companion object {
		/**
		 * Preference key of the stored repeat setting read in the constructor.
		 */
		const val PREF_REPEAT = "music_repeat"

		// a missing scheme means a plain file path
		private val SUPPORTED_SCHEMES = setOf<String?>(
			null,
			"file",
			"http",
			"https",
			"content",
		)

		/**
		 * True for a missing scheme, file, http, https and content.
		 */
		fun isSupportedScheme(scheme: String?) = scheme in SUPPORTED_SCHEMES
	}
}
