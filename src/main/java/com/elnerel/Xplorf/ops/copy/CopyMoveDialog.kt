package com.elnerel.Xplorf.ops.copy

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.selrevan.util.mainHandler
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.ops.FolderSizeDialog
import com.elnerel.Xplorf.utils.MediaUtils

/**
 * Progress of a copy or move: counts while the files are collected, then the current file and the
 * overall progress. When the operation waits for an answer (a name conflict or an error), the
 * question and its choices are shown here and the answer is passed back to the operation.
 */
class CopyMoveDialog(browser: Browser, private val op: CopyMoveOperation, titleRes: Int, iconRes: Int) :
	FolderSizeDialog(browser, op, R.layout.op_slideshow_collect, titleRes, iconRes) {

	private val fileTitle = TextView(context)
	private val fileProgress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
	private val totalProgress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
	private val statusText = TextView(context)
	private val nameEdit = EditText(context)
	private val choices = LinearLayout(context)

	private var counting = false
	private val countRefresher = object : Runnable {
		override fun run() {
			refresh()
			if (counting) mainHandler.postDelayed(this, 250)
		}
	}

	init {
		val content = LinearLayout(context).apply {
			orientation = LinearLayout.VERTICAL
			(root.parent as? ViewGroup)?.removeView(root)
			addView(root)
			addView(fileTitle)
			addView(fileProgress)
			addView(totalProgress)
			addView(statusText)
			addView(nameEdit)
			choices.orientation = LinearLayout.HORIZONTAL
			addView(choices)
		}
		nameEdit.visibility = View.GONE
		choices.visibility = View.GONE
		root.findViewById<View>(R.id.collection).visibility = View.GONE
		setRootView(content)
		setOnDismissListener { counting = false }
		updateProgress()
	}

	/** Shows the collecting state, with the counts refreshed until stopCounting. */
	fun startCounting() {
		root.findViewById<View>(R.id.collection).visibility = View.VISIBLE
		if (!counting) {
			counting = true
			mainHandler.post(countRefresher)
		}
	}

	fun stopCounting() {
		counting = false
		mainHandler.removeCallbacks(countRefresher)
		refresh()
		root.findViewById<View>(R.id.collection).visibility = View.GONE
	}

	/** Brings the bars and texts in line with the operation. */
	fun updateProgress() {
		fileTitle.text = op.title
		if (op.isCounting) {
			// A flush reports only a percentage of the whole.
			fileProgress.visibility = View.GONE
			totalProgress.max = 100
			totalProgress.progress = op.percent
		} else {
			fileProgress.visibility = View.VISIBLE
			// Sizes are scaled to KiB so that they fit the Int range of the bars.
			fileProgress.max = (op.fileSize / 1024).toInt()
			fileProgress.progress = (op.fileBytesDone / 1024).toInt()
			totalProgress.max = (op.totalBytes / 1024).toInt()
			totalProgress.progress = (op.bytesDone / 1024).toInt()
		}
		if (op.errorName == null && op.pendingName == null) {
			statusText.text = if (op.isCounting) "${op.percent}%"
			else MediaUtils.formatSize(context, op.speedMeter.average().toLong()) + "/s"
		}
		refresh()
	}

	/** Shows the question the operation waits on, or hides it when there is none. */
	fun updateState() {
		updateProgress()
		choices.removeAllViews()
		val errName = op.errorName
		val pending = op.pendingName
		when {
			errName != null -> {
				statusText.text = context.getString(R.string.TXT_ERROR) + ": " + errName + (op.errorMessage?.let { "\n$it" } ?: "")
				nameEdit.visibility = View.GONE
				addChoice(R.string.retry) { answerError(1) }
				addChoice(R.string.skip) { answerError(0) }
				addChoice(R.string.cancel) { op.cancel() }
			}
			pending != null -> {
				statusText.text = context.getString(R.string.TXT_OVERWRITE) + "? " + pending
				nameEdit.visibility = View.GONE
				// Choices as CopyMoveOperation reads them: 1 overwrite all, 2 overwrite, 4 skip
				// all, 5 skip, 7 rename.
				addChoice(R.string.TXT_OVERWRITE) { op.answer(2) }
				addChoice(R.string.overwrite_all) { op.answer(1) }
				addChoice(R.string.skip) { op.answer(5) }
				addChoice(R.string.skip_all) { op.answer(4) }
				addChoice(R.string.TXT_RENAME) {
					// The first press asks for the new name, the second one uses it.
					if (nameEdit.visibility != View.VISIBLE) {
						nameEdit.setText(pending.substringAfterLast('/'))
						nameEdit.visibility = View.VISIBLE
						nameEdit.requestFocus()
						false
					} else {
						val name = nameEdit.text.toString().trim()
						if (name.isNotEmpty()) op.renameTo(name)
						name.isNotEmpty()
					}
				}
			}
			else -> nameEdit.visibility = View.GONE
		}
		choices.visibility = if (choices.childCount == 0) View.GONE else View.VISIBLE
	}

	private fun answerError(result: Int) {
		op.result = result
		op.notifyWorker()
	}

	/** onClick tells whether the question is answered; the next one, if any, comes by updateState. */
	private fun addChoice(text: Int, onClick: () -> Any) {
		choices.addView(Button(context).apply {
			setText(text)
			setOnClickListener {
				if (onClick() != false) {
					choices.visibility = View.GONE
					nameEdit.visibility = View.GONE
				}
			}
		}, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
	}
}
