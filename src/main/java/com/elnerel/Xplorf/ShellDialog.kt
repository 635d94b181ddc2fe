package com.elnerel.Xplorf

import android.content.Context
import android.graphics.Typeface
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.launch

/**
 * Shows the output of a shell (a local process or a remote session) and, when the sink accepts
 * input, a command line whose lines are sent to it. Dismissing the dialog tells the sink.
 */
class ShellDialog(context: Context, val app: App, icon: Int, title: CharSequence) : BaseDialog(context, icon, 0) {

	/** The other end of the shell: gets the lines the user enters, and the dismissal. */
	interface CommandSink {
		fun sendString(s: String)
		fun onDismiss()
	}

	private var sink: CommandSink? = null
	private val output = TextView(context).apply {
		typeface = Typeface.MONOSPACE
		setTextIsSelectable(true)
	}
	private val scroll = ScrollView(context).apply { addView(output) }
	private val status = TextView(context).apply { visibility = View.GONE }
	private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
		max = 100
		visibility = View.GONE
	}
	private val input = EditText(context).apply {
		setSingleLine()
		imeOptions = EditorInfo.IME_ACTION_SEND
		visibility = View.GONE
		setOnEditorActionListener { v, _, _ ->
			val cmd = v.text.toString()
			v.text = null
			sink?.sendString(cmd + "\n")
			true
		}
	}

	init {
		setTitle(title)
		setView(LinearLayout(context).apply {
			orientation = LinearLayout.VERTICAL
			addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
			addView(status)
			addView(progress)
			addView(input)
		})
		setOnDismissListener {
			sink?.onDismiss()
			sink = null
		}
		show()
	}

	/** Connects the shell; with acceptsInput the command line is shown. */
	fun attachProcess(sink: CommandSink, acceptsInput: Boolean = true) {
		this.sink = sink
		input.visibility = if (acceptsInput) View.VISIBLE else View.GONE
		if (acceptsInput) input.requestFocus()
	}

	fun appendText(text: CharSequence) = onUi {
		output.append(text)
		scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
	}

	/** Output bytes of the shell, as UTF-8 text. */
	fun appendOutput(b: ByteArray, offset: Int, len: Int) = appendText(String(b, offset, len, Charsets.UTF_8))

	/** A status line under the output, with a progress bar at the fraction given (0 to 1). */
	fun setStatus(text: CharSequence, fraction: Float) = onUi {
		status.text = text
		status.visibility = View.VISIBLE
		progress.progress = (fraction * 100).toInt()
		progress.visibility = View.VISIBLE
	}

	/** The error is shown in red, in the output and as the status. */
	fun printError(msg: CharSequence, fraction: Float = 1f) {
		val ss = SpannableString(msg)
		ss.setSpan(ForegroundColorSpan(0xffff0000.toInt()), 0, ss.length, 0)
		appendText(ss)
		appendText("\n")
		setStatus(ss, fraction)
	}

	/** The shell ended: no more input goes to it. */
	fun onProcessFinished() = onUi {
		sink = null
		input.visibility = View.GONE
		setStatus(context.getText(R.string.finished), 1f)
	}

	private fun onUi(body: () -> Unit) {
		if (Looper.myLooper() == Looper.getMainLooper()) body()
		else launch { body() }
	}
}
