/*
 * A Runnable that shows a toast with the stored text and duration each time it runs.
 */
package com.selrevan.exoplayer.ui

import android.content.Context
import android.widget.Toast

internal class ToastRunnable(private val context: Context, private val text: CharSequence, private val duration: Int) : Runnable {
    override fun run() {
        Toast.makeText(context, text, duration).show()
    }
}
