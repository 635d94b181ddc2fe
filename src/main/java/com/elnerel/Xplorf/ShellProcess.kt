/*
 * Runs one shell command as a child process and connects it to a ShellDialog. The constructor
 * starts the process with stderr merged into stdout and launches a reader that streams output
 * chunks to the dialog. sendString echoes input and writes it to stdin on a background dispatcher.
 * onDismiss marks the session closed, cancels the coroutines of its Job and kills the process,
 * which suppresses the finished callback.
 */
package com.elnerel.Xplorf

import java.io.IOException
import java.io.PrintWriter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ShellProcess @Throws(IOException::class) constructor(private val dialog: ShellDialog, cmd: String) :
    ShellDialog.CommandSink, CoroutineScope {
    @Volatile
    private var closed = false
    /**
     * Declared above init so that the Job exists before init launches the reader.
     */
    override val coroutineContext: CoroutineContext = Job()
    private val process: Process
    private val stdinWriter: PrintWriter

    override fun sendString(command: String) {
        dialog.appendText("$ $command")
        launch(Dispatchers.Default) {
            stdinWriter.println(command)
        }
    }

    fun destroyProcess() {
        process.destroy()
    }

    override fun onDismiss() {
        closed = true
        coroutineContext.cancel()
        destroyProcess()
    }

    init {
        val builder = ProcessBuilder(cmd)
        builder.redirectErrorStream(true)
        process = builder.start()
        dialog.appendText("$ $cmd\n")
        // Autoflush makes each println reach the process at once.
        stdinWriter = PrintWriter(process.outputStream, true)
        val input = process.inputStream
        launch(Dispatchers.IO) {
            val buf = ByteArray(256)
            try {
                while (isActive) {
                    val read = input.read(buf)
                    if (read == -1) break
                    dialog.appendOutput(buf, 0, read)
                }
                if (!closed) {
                    process.waitFor()
                    launch(Dispatchers.Main) {
                        dialog.onProcessFinished()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
