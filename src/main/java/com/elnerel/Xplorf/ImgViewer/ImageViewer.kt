package com.elnerel.Xplorf.ImgViewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.selrevan.util.messageOrClassName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.InputStream
import java.net.URL

/**
 * Shows the images of an ImageSource one at a time: a tap on the left or right third steps back
 * or forward. The source comes from the app (set by whoever opened the viewer), or is made from
 * the intent's data: a file gives the images of its folder, another address gives that one
 * image. With "start_slideshow" the images follow one another by the slideshow settings.
 */
open class ImageViewer : AppCompatActivity(), CoroutineScope by MainScope() {
	open val isPagedDocument: Boolean = false

	val app: App get() = application as App

	var imageSource: ImageSource? = null
		set(v) {
			field = v
			currentLoader = null
			nextLoader = null
			activeLoader = null
		}

	val paneSource: ImageSource.ImageList? get() = imageSource as? ImageSource.ImageList

	lateinit var rootView: FrameLayout
		private set
	lateinit var imageView: ImageView
		private set
	private lateinit var infoView: TextView
	private lateinit var statusBar: LinearLayout

	/** Loader of the image shown now; the previous one while a new one loads; the one loading. */
	var currentLoader: Loader? = null
	var nextLoader: Loader? = null
	var activeLoader: Loader? = null

	/** Slideshow timer, while it is waiting to be started. */
	var delayedTask: DelayedTask? = null
	private var slideTimer: SlideTimer? = null

	/**
	 * Reads one item of the source into a bitmap scaled to the screen, in the background. index
	 * is the item it loads; reset points it at the source's current item again.
	 */
	inner class Loader(private val source: ImageSource) {
		var index = source.currentIndex
		var isReady = false
			private set
		var error: String? = null
			private set
		var bitmap: Bitmap? = null
			private set
		private var job: Job? = null

		/** Points the loader at the source's current item. */
		fun prepare() {
			index = source.currentIndex
		}

		fun reset() {
			job?.cancel()
			job = null
			isReady = false
			error = null
			bitmap = null
			index = source.currentIndex
		}

		fun start() {
			if (job != null) return
			activeLoader = this
			job = launch {
				try {
					bitmap = withContext(Dispatchers.IO) { load(source, index) }
					if (bitmap == null) error = getString(R.string.TXT_ERROR)
				} catch (e: Exception) {
					error = e.messageOrClassName
				}
				isReady = true
				if (activeLoader === this@Loader) {
					activeLoader = null
					nextLoader = currentLoader
					currentLoader = this@Loader
					showLoadingImage()
				}
			}
		}
	}

	private fun load(source: ImageSource, index: Int): Bitmap? {
		val dm = resources.displayMetrics
		return when (source) {
			is ImageSource.AbstractImageSource -> source.getBitmap(index)
			is ImageSource.ImageList -> {
				// The bounds are read first, so that a large image is decoded at a fraction of its
				// size that still covers the screen.
				val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
				source.openStream(index, false).first.use { BitmapFactory.decodeStream(it, null, opts) }
				var sample = 1
				while (opts.outWidth / (sample * 2) >= dm.widthPixels || opts.outHeight / (sample * 2) >= dm.heightPixels) sample *= 2
				val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
				source.openStream(index, false).first.use { BitmapFactory.decodeStream(it, null, opts2) }
			}
			else -> null
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		app.setupActivity(this)
		super.onCreate(savedInstanceState)
		imageView = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
		infoView = TextView(this)
		statusBar = LinearLayout(this).apply {
			id = R.id.status
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
			addView(infoView)
		}
		rootView = FrameLayout(this).apply {
			addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
			addView(statusBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
		}
		setContentView(rootView)
		imageView.setOnTouchListener { v, ev ->
			if (ev.action == MotionEvent.ACTION_UP) {
				val w = v.width
				when {
					ev.x < w / 3 -> step(-1)
					ev.x > w * 2 / 3 -> step(1)
					else -> statusBar.visibility = if (statusBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
				}
			}
			true
		}
		intent.getStringExtra("title")?.let { title = it }
		openSource(app.imageSource.also { app.imageSource = null })
	}

	/**
	 * Shows the given source. Without one, the intent's data is opened: a file path lists its
	 * folder, any other address is one image.
	 */
	open fun openSource(source: ImageSource?) {
		if (source != null) {
			imageSource = source
			updateImage()
			if (intent.getBooleanExtra("start_slideshow", false)) startSlideshow()
			return
		}
		val uri = intent.data ?: run {
			finish()
			return
		}
		val path = if (uri.scheme == null || uri.scheme == "file") uri.path else null
		if (path != null) launch { InitCursorCoroutine(this@ImageViewer, path).run() }
		else openSource(UriSource(uri))
	}

	/** One image given by its address. */
	private inner class UriSource(private val uri: Uri) : ImageSource.ImageList() {
		override val count get() = 1
		override val currentName: String get() = uri.lastPathSegment ?: uri.toString()
		override fun getUri(position: Int) = uri

		override fun openStream(position: Int, seekable: Boolean): Pair<InputStream, Long> {
			val s = when (uri.scheme) {
				"http", "https" -> URL(uri.toString()).openStream()
				else -> contentResolver.openInputStream(uri) ?: throw IOException("Can't open $uri")
			}
			return s to -1L
		}
	}

	/** Loads and shows the source's current item. */
	fun updateImage() {
		val source = imageSource ?: return
		if (!source.isCurrent()) return
		val l = Loader(source)
		l.start()
		refreshInfo()
		updateControls()
	}

	private fun step(delta: Int) {
		val source = imageSource ?: return
		val i = source.currentIndex + delta
		if (i !in 0 until source.count) return
		source.currentIndex = i
		updateImage()
	}

	/** Shows the image just loaded. */
	fun showLoadingImage() = showCurrentImage()

	fun showCurrentImage() {
		val l = currentLoader ?: return
		val bmp = l.bitmap
		if (bmp != null) imageView.setImageBitmap(bmp)
		else {
			imageView.setImageDrawable(null)
			l.error?.let { App.showMessage(app, it, false) }
		}
		refreshInfo()
	}

	/** The name and place of the current item. */
	fun refreshInfo() {
		val source = imageSource ?: return
		val pos = if (source.count > 1) "${source.currentIndex + 1}/${source.count}  " else ""
		infoView.text = pos + if (source.isCurrent()) source.name else ""
	}

	fun updateControls() {
		val source = imageSource
		statusBar.isEnabled = source != null && source.count > 0
	}

	fun updateLayout() {
		rootView.requestLayout()
	}

	private fun startSlideshow() {
		val prefs = app.prefs
		val delay = prefs.getInt("slideshowDelay", 5)
		val repeat = prefs.getBoolean("slideshowRepeat", false)
		slideTimer?.stop()
		slideTimer = DelayedTask(this, delay, prefs.getBoolean("slideshowFaces", false)).also { t ->
			t.onTick = {
				val source = imageSource
				if (source != null) {
					if (source.currentIndex + 1 < source.count) step(1)
					else if (repeat && source.count > 0) {
						source.currentIndex = 0
						updateImage()
					} else t.stop()
				}
			}
			delayedTask = t
			t.start()
		}
	}

	override fun onDestroy() {
		slideTimer?.stop()
		imageSource?.close()
		cancel()
		super.onDestroy()
	}

	companion object {
		@JvmStatic
		fun isImageMimeType(mime: String?) = mime != null && mime.startsWith("image/")
	}
}
