/*
 * Previews an audio file inside a context page by playing it through a MediaPlayer built in
 * onStart. A file from the MediaStore file system is played from its content Uri; any other file
 * is served through a local HttpServer that can reopen the file at a byte offset. After a prepare
 * on the IO dispatcher, the coroutine wires the seek bar, the persisted repeat toggle and the play
 * button, then polls the position until it is cancelled. Audio focus is requested on every start
 * and abandoned on user pause and in cancelJobs, which also stops and releases the player and
 * closes the server.
 */
package com.elnerel.Xplorf.context

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.SeekBar
import com.selrevan.util.findText
import com.selrevan.util.find
import com.selrevan.util.findView
import com.selrevan.util.formatTimeLength
import com.selrevan.util.messageOrClassName
import com.selrevan.util.setInvisible
import com.selrevan.util.setVisible
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.utils.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.InputStream

class ContextPageAudio private constructor(params: PageDescriptor.PageCreateParams) : ContextPageBase2(params) {
    private val positionView = root.findText(R.id.position)
    private val lengthView = root.findText(R.id.length)
    private val seekBar = root.findViewById<SeekBar>(R.id.audio_pos)
    private val playButton = root.findViewById<ImageButton>(R.id.but_play)
    private var mediaPlayer: MediaPlayer? = null
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Set only for files outside the MediaStore file system; closed in cancelJobs.
     */
    private var streamServer: HttpServer? = null

    /**
     * Negative focus-change codes are losses and positive ones are gains. A loss pauses without
     * abandoning focus so that this listener still receives the later gain.
     */
    private val focusListener = object : AudioManager.OnAudioFocusChangeListener {
        // Set only when playback was running at the loss, so a player the user paused is not
        // restarted by a gain.
        private var resumeOnFocus = false
        override fun onAudioFocusChange(focusChange: Int) {
            val mp = mediaPlayer ?: return
            try {
                if (focusChange < 0) {
                    // Focus lost: pause and remember to resume when focus comes back
                    if (mp.isPlaying) {
                        App.log("Pausing audio due to loss of focus")
                        resumeOnFocus = true
                        pausePlayer(false)
                    }
                } else if (focusChange > 0) {
                    if (resumeOnFocus) {
                        App.log("Resuming audio due to gain of focus")
                        resumeOnFocus = false
                        startPlayer()
                    }
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    init {
        lengthView.setInvisible()
        positionView.setInvisible()
        // Seek bar units are milliseconds because max is set to the duration, so each key press
        // moves five seconds.
        seekBar.keyProgressIncrement = 5000
        // Stays disabled when the player reports no duration.
        seekBar.isEnabled = false
    }

    /**
     * The default true is used for user pauses and for completion; only the focus listener passes
     * false.
     */
    private fun pausePlayer(abandonFocus: Boolean = true) {
        if (abandonFocus) @Suppress("DEPRECATION")
        audioManager.abandonAudioFocus(focusListener)

        mediaPlayer?.pause()
        playButton.setImageResource(R.drawable.button_play)
    }

    /**
     * Playback starts and the button shows pause only if focus is granted; otherwise nothing
     * changes.
     */
    private fun startPlayer() {
        val s = AudioManager.STREAM_MUSIC
        @Suppress("DEPRECATION")
        if (audioManager.requestAudioFocus(focusListener, s, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mediaPlayer?.start()
            playButton.setImageResource(R.drawable.button_pause)
        }
    }

    /**
     * Focus is abandoned first, then stop errors for a player in the wrong state are ignored so
     * that release still runs; the stream server is closed even when no player was ever set.
     */
    override fun cancelJobs() {
        super.cancelJobs()
        mediaPlayer?.let { mp ->
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusListener)
            try {
                mp.stop()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            mp.release()
        }
        streamServer?.close()
    }

    override fun onStart() {
        // mediaPlayer is assigned only after a successful prepare.
        if (mediaPlayer != null) return
        launch {
            val file = file
            val mp = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
            }

            // A server on port 0 lets the system choose a free port; the player then streams from
            // the server's url.
            val path = if (file.fileSystem is MediaStoreFileSystem) file.fileSystem.getUriForEntry(file) else {
                val srv = object : HttpServer("Audio streamer", 0) {
                    override fun handleRequest(method: String, urlEncodedPath: String, h: Long?, requestHeaders: Headers, stream: InputStream?): HttpResponse {
                        return object : HttpResponse() {
                            override val length: Long = file.size
                            override val name: String = file.name
                            override val isSeekable = file.fileSystem.isSupported(file)

                            @Throws(IOException::class)
                            override fun openStream(): InputStream {
                                // A null h opens the file from the start; otherwise h is the
                                // offset handed to openStreamAt.
                                if (h == null) return file.openStream()
                                if (!isSeekable) throw IOException("Unseekable stream")
                                return file.openStreamAt(h) ?: throw IOException("Unseekable stream")
                            }
                        }
                    }
                }
                streamServer = srv
                Uri.parse(srv.url)
            }

            // setDataSource and prepare block, so they run on the IO dispatcher; the block yields
            // null on success or the error text.
            val error = withContext(Dispatchers.IO) {
                try {
                    mp.setDataSource(app, path)
                    mp.prepare()
                    null
                } catch (e: Exception) {
                    e.messageOrClassName
                }
            }
            if (error != null) {
                positionView.text = error
                positionView.setVisible()
                return@launch
            }
            mediaPlayer = mp

            // MediaPlayer reports -1 when the duration is not available, which leaves the seek bar
            // and length hidden.
            val duration = mp.duration
            // Holds the dragged position in milliseconds, or -1 when no drag value is pending; the
            // polling loop leaves the display alone while it is not -1.
            var seekTo = -1

            fun setPos(pos: Int) {
                positionView.text = formatTimeLength(pos)
                seekBar.progress = pos
            }

            if (duration > -1) {
                lengthView.setVisible()
                lengthView.text = formatTimeLength(duration)

                seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        if (fromUser) {
                            seekTo = progress
                            positionView.text = formatTimeLength(progress)
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        seekTo = -1
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        try {
                            val playing = mp.isPlaying
                            mp.seekTo(seekTo)
                            // Releasing the seek bar while paused also resumes playback.
                            if (!playing) startPlayer()
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        }
                        seekTo = -1
                    }
                })
                seekBar.max = duration
                seekBar.isEnabled = true
            }

            val repeat = root.find<CompoundButton>(R.id.repeat)
            repeat.isChecked = app.prefs.getBoolean("audioPreviewRepeat", false)
            // Shows the restored checked state without playing the toggle animation.
            repeat.jumpDrawablesToCurrentState()
            repeat.setOnCheckedChangeListener { _, checked ->
                app.prefs.edit().putBoolean("audioPreviewRepeat", checked).apply()
            }

            // At the end the track is rewound to 0, then it either replays or pauses and gives up
            // focus, depending on the repeat toggle.
            mp.setOnCompletionListener {
                mp.seekTo(0)
                setPos(0)
                if (repeat.isChecked) startPlayer()
                else pausePlayer()
            }

            startPlayer()

            positionView.setVisible()
            playButton.setOnClickListener {
                try {
                    if (mp.isPlaying) {
                        pausePlayer()
                    } else startPlayer()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Refresh the shown position about once a second, unless the user is dragging the seek bar
            while (true) {
                var pos = mp.currentPosition
                if (duration != -1) pos = pos.coerceAtMost(duration)
                if (seekTo == -1) setPos(pos)
                // Aims each tick at the middle of the next whole second: at pos 3200 the delay is
                // 1300 ms, waking near 4500. Delays range from 501 to 1500 ms, and the loop ends
                // only when the coroutine is cancelled at delay.
                delay(1500L - (pos % 1000))
            }
        }
    }

    companion object {
        /**
         * Binds the layout, icon and preview title to the private constructor.
         */
        val descriptor = PageDescriptor(R.layout.context_page_preview_audio, R.drawable.op_music, R.string.preview, ::ContextPageAudio)
    }
}
