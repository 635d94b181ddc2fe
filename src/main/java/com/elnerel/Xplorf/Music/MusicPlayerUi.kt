/*
 * The views are built in code in onCreate, and the screen is bound to the player only between
 * onStart and onStop. onStart takes app.musicPlayer, registers the listener and syncs the
 * controls, and onStop unregisters the listener and drops the player. Each listener callback posts
 * its view changes through runOnUiThread, so it can be called from any thread. Button presses and
 * media keys call the player and then refresh the enabled states through updatePlayState. The
 * seeking flag keeps position callbacks from moving the seek bar while the user drags it.
 */
package com.elnerel.Xplorf.Music

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elnerel.Xplorf.App
import com.selrevan.util.formatTimeLength

/**
 * The screen of the running music player: the playing track (title, artist, album, art), its
 * position, and play/pause, previous and next over the app's MusicPlaybackController. It closes
 * when there is no player or the player goes away.
 */
class MusicPlayerUi : AppCompatActivity() {
	private val app: App get() = application as App
	/**
	 * Non-null only between onStart and onStop; every handler reaches it with ?., so input does
	 * nothing while the screen is unbound.
	 */
	private var player: MusicPlaybackController? = null

	private lateinit var art: ImageView
	private lateinit var titleView: TextView
	private lateinit var artistView: TextView
	private lateinit var albumView: TextView
	private lateinit var trackNumView: TextView
	private lateinit var timeView: TextView
	private lateinit var seek: SeekBar
	private lateinit var loading: ProgressBar
	private lateinit var playPause: ImageButton
	private lateinit var prev: ImageButton
	private lateinit var next: ImageButton
	/**
	 * Stays -1 until a track reports its length; showTime shows the position alone while it isn't
	 * positive.
	 */
	private var duration = -1
	/**
	 * True while the user drags the seek bar.
	 */
	private var seeking = false

	override fun onCreate(savedInstanceState: Bundle?) {
		app.setupActivity(this)
		super.onCreate(savedInstanceState)
		art = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
		titleView = TextView(this).apply { textSize = 20f }
		artistView = TextView(this)
		albumView = TextView(this)
		trackNumView = TextView(this)
		timeView = TextView(this)
		loading = ProgressBar(this).apply { isIndeterminate = true }
		seek = SeekBar(this)
		prev = ImageButton(this).apply { setImageResource(android.R.drawable.ic_media_previous) }
		playPause = ImageButton(this).apply { setImageResource(android.R.drawable.ic_media_play) }
		next = ImageButton(this).apply { setImageResource(android.R.drawable.ic_media_next) }
		val buttons = LinearLayout(this).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER
			addView(prev)
			addView(playPause)
			addView(next)
		}
		setContentView(LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setPadding(32, 32, 32, 32)
			// A height of 0 with weight 1 gives the art all the vertical space the other views
			// leave.
			addView(art, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
			addView(loading)
			addView(titleView)
			addView(artistView)
			addView(albumView)
			addView(trackNumView)
			addView(seek)
			addView(timeView)
			addView(buttons)
		})

		prev.setOnClickListener { player?.skipPrevious() }
		next.setOnClickListener { player?.skipNext() }
		playPause.setOnClickListener {
			player?.let { if (it.isPlaying) it.pause() else it.resume() }
			// Refreshed right away, so the icon follows whatever isPlaying reports after the
			// toggle.
			updatePlayState()
		}
		seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
				// Only drags update the time text here, because positions from the player already
				// call showTime in onPositionChanged.
				if (fromUser) showTime(progress)
			}
			override fun onStartTrackingTouch(sb: SeekBar) {
				seeking = true
			}
			override fun onStopTrackingTouch(sb: SeekBar) {
				seeking = false
				// The seek is sent once, on release, and not for every step of the drag.
				player?.seekTo(sb.progress)
			}
		})
	}

	override fun onStart() {
		super.onStart()
		val p = app.musicPlayer
		// With no running player there is nothing to show, so the screen closes.
		if (p == null) {
			finish()
			return
		}
		player = p
		p.addListener(listener)
		updatePlayState()
	}

	override fun onStop() {
		player?.removeListener(listener)
		player = null
		super.onStop()
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
		when (keyCode) {
			// These media keys go to the player and are consumed; every other key takes the
			// default handling.
			KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
			KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP -> {
				player?.handleMediaKey(event)
				updatePlayState()
				return true
			}
		}
		return super.onKeyDown(keyCode, event)
	}

	private fun updatePlayState() {
		val p = player
		playPause.setImageResource(if (p?.isPlaying == true) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
		// With no player, null != false is true, so play/pause stays enabled while previous, next
		// and seek, which compare with == true, are disabled.
		playPause.isEnabled = p?.canPause != false
		prev.isEnabled = p?.canSkipPrevious() == true
		next.isEnabled = p?.canSkipNext() == true
		seek.isEnabled = p?.canSeek() == true
	}

	private fun showTime(pos: Int) {
		// With duration 0 or -1 only the position is shown; otherwise the position and the length
		// are joined by " / ".
		timeView.text = if (duration > 0) formatTimeLength(pos) + " / " + formatTimeLength(duration) else formatTimeLength(pos)
	}

	override fun onDestroy() {
		player?.removeListener(listener)
		super.onDestroy()
	}

	private val listener = object : MusicPlaybackController.PlayerListener {

		// The player went away, so the screen closes.
		override fun onDestroy() = runOnUiThread { finish() }

		override fun onPlaylistChanged(entries: List<MusicPlaybackController.PlaylistEntry>) = runOnUiThread { updatePlayState() }

		override fun onPreparingChanged(prep: Boolean) = runOnUiThread { loading.visibility = if (prep) ProgressBar.VISIBLE else ProgressBar.GONE }

		// Loading and preparing share the same progress indicator.
		override fun onLoadingChanged(loading: Boolean) = onPreparingChanged(loading)

		override fun onTrackChanged(track: MusicPlaybackController.TrackInfo) = runOnUiThread {
			titleView.text = track.title
			artistView.text = track.artist
			albumView.text = track.album
			art.setImageBitmap(track.albumArt)
			duration = track.duration
			// An unknown length of -1 becomes a maximum of 0.
			seek.max = duration.coerceAtLeast(0)
			updatePlayState()
		}

		override fun onTrackChanged(index: Int, count: Int, scroll: Boolean) = runOnUiThread {
			// Index 0 of 5 shows "1/5"; a negative index or an empty list clears the text.
			trackNumView.text = if (index >= 0 && count > 0) "${index + 1}/$count" else null
			updatePlayState()
		}

		override fun updatePlaylistPosition(newPos: Int, oldPos: Int, scroll: Boolean) = runOnUiThread { updatePlayState() }

		override fun onPositionChanged(position: Int) = runOnUiThread {
			// Updates are dropped during a drag so the thumb doesn't jump back under the user's
			// finger.
			if (!seeking) {
				seek.progress = position
				showTime(position)
			}
		}

		override fun onPause() = runOnUiThread { updatePlayState() }

		override fun onResume() = runOnUiThread { updatePlayState() }

		override fun onReset() = runOnUiThread {
			// The seek bar and the time go back to zero.
			seek.progress = 0
			showTime(0)
			updatePlayState()
		}

		override fun onReady() = runOnUiThread { updatePlayState() }

		override fun onPlaybackFinished() = runOnUiThread { updatePlayState() }
	}
}
