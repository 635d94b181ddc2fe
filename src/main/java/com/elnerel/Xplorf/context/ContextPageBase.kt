/*
 * Base of a page in the context tabs. It takes its pane, root view and host from the create
 * params, and reads the file system and app from the host's list entry. Pages run their work in
 * their own coroutine scope. cancelJobs cancels that scope's job, after which new launches start
 * already canceled. The lifecycle hooks do nothing by default.
 */
package com.elnerel.Xplorf.context

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.pane.Pane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class ContextPageBase(cp: PageDescriptor.PageCreateParams) : CoroutineScope {
    /**
     * The context holds no dispatcher, so launchOnce with its default context runs on
     * Dispatchers.Default; launchOnceMain and launch pick Main.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob()
    val pane: Pane = cp.pane
    val root: ViewGroup = cp.root
    protected val host: ContextTabs = cp.environment
    /**
     * file reads host.listEntry, so host must be assigned before this line; the declaration order
     * keeps that.
     */
    protected val fileSystem: BaseFileSystem = file.fileSystem
    val app: App = file.app
    protected var isStarted = false
        private set

    // Starts the block only on the first call.
    protected fun launchOnce(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit) {
        // isStarted is never reset, even by cancelJobs, so the block runs at most once per page.
        if (!isStarted) {
            isStarted = true
            (this as CoroutineScope).launch(context, block = block)
        }
    }

    protected fun launchOnceMain(block: suspend CoroutineScope.() -> Unit) = launchOnce(Dispatchers.Main, block)

    open val view: View get() = root

    val context: Context get() = root.context

    protected val inflater: LayoutInflater get() = pane.browser.layoutInflater

    protected val file: ListEntry get() = host.listEntry

    fun getString(id: Int): String = app.getString(id)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = (this as CoroutineScope).launch(Dispatchers.Main, block = block)

    open fun onCreate() {
    }

    open fun onStart() {
    }

    open fun onResume() {
    }

    open fun onStop() {
    }

    open fun onPause() {
    }

    /** Shows the state again after it changed elsewhere. */
    open fun refresh() {
    }

    open fun cancelJobs() {
        coroutineContext.cancel()
    }
}
