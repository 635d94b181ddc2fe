package com.elnerel.Xplorf.ImgViewer

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import com.elnerel.Xplorf.entry.FileEntry
import java.io.IOException
import java.io.InputStream

/**
 * What the image viewer shows: a list of items (images or document pages), one of them current.
 */
abstract class ImageSource {
	abstract val count: Int

	/** Index of the current item. */
	open var currentIndex: Int = 0
		set(v) {
			field = v
			onIndexChanged(v)
		}

	/** Name of the current item. */
	abstract val name: String

	open val isWritable: Boolean get() = false

	open fun onIndexChanged(index: Int) {}

	/** The current index is on an item (not past the end of a list that shrank). */
	fun isCurrent() = currentIndex in 0 until count

	/** The current index is past the last item. */
	val isAtEnd: Boolean get() = currentIndex >= count

	/** The current item left the list: the previous one becomes current. */
	fun removeCurrent() {
		currentIndex = (currentIndex - 1).coerceIn(0, (count - 1).coerceAtLeast(0))
	}

	open fun containsPath(path: String): Boolean = false

	open fun close() {}

	/** A document whose pages are rendered by the source itself. */
	abstract class AbstractImageSource : ImageSource() {
		abstract val pageCount: Int
		override val count: Int get() = pageCount
		abstract val uri: Uri?

		val page: Int get() = currentIndex
		fun setPage(p: Int) {
			currentIndex = p
		}

		abstract fun getMimeType(pageIndex: Int): String
		abstract fun getPage(pageIndex: Int): FileEntry
		abstract fun rename(newName: String): Boolean
		abstract fun getBitmap(pageIndex: Int): Bitmap?
		abstract fun getDrawable(pageIndex: Int, reqWidth: Int, reqHeight: Int): Drawable?
	}

	/** A list of image files, read as streams. */
	abstract class ImageList : ImageSource() {
		abstract val currentName: String
		override val name: String get() = currentName

		/** The items changed (one was deleted, for example): the index is kept in range. */
		fun notifyDataSetChanged() {
			if (currentIndex >= count) currentIndex = (count - 1).coerceAtLeast(0)
		}

		@Throws(IOException::class)
		abstract fun openStream(position: Int, seekable: Boolean): Pair<InputStream, Long>

		open val currentFileUri: Uri? get() = getUri(currentIndex)
		open fun getUri(position: Int): Uri? = null
		open fun getResourcePath(position: Int): String? = null

		/** Width and height packed as width shl 16 or height, 0 when not known. */
		open fun getDimensions(position: Int): Int = 0
		open fun loadThumbnail(position: Int, width: Int, height: Int): Drawable? = null
		open fun supportsMarking(): Boolean = false
		open fun setCurrentMarked(mark: Boolean) {}
		open fun renameCurrent(newName: String): Boolean = false
		open fun deleteCurrent(): Boolean = false

		/** 0: can't be changed, 1: local file, 2: other writable file system. */
		open val modifyMode: Int get() = 0
		open fun getFileEntry(index: Int): FileEntry? = null

		override val isWritable: Boolean get() = modifyMode != 0

		override fun containsPath(path: String) = (0 until count).any { getFileEntry(it)?.path == path }
	}
}
