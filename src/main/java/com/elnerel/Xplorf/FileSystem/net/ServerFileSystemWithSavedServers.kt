/*
 * Keeps the saved servers of a network file system as a list of URIs, loaded from one preference
 * string and written back to it, and provides the dialogs that add, edit, test, log into and
 * remove them. The init block parses the stored lines into Uri objects. addUrl, removeUrl and
 * replaceServer change that list while holding its lock, and savePrefs persists it with the user
 * info encrypted. findServer and resolveUri rebuild a ServerEntry for each stored URI and match on
 * authority. EditServerDialog builds a URI string from its fields, fills the fields back from an
 * existing URI, and on save swaps the old URI for the new one, persists the list and refreshes the
 * pane.
 */
package com.elnerel.Xplorf.FileSystem.net

import android.content.DialogInterface
import android.net.Uri
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.ralrevel.PopupMenu
import com.selrevan.util.Cancelable
import com.selrevan.util.afterTextChanged
import com.selrevan.util.createAsyncTask
import com.selrevan.util.setErrorColor
import com.selrevan.util.find
import com.selrevan.util.findText
import com.selrevan.util.findView
import com.selrevan.util.messageOrClassName
import com.selrevan.util.pathNotNull
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.ShellDialog
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.MessageEntry
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.entry.ActionEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException
import java.net.MalformedURLException

/**
 * Subclasses must override createServerEntryFromUri, because the default throws and both
 * findServer and resolveUri depend on it.
 */
abstract class ServerFileSystemWithSavedServers<T: ServerEntry>(
    app: App, private val prefsKey: String
) : ServerFileSystem<T>(app) {
    /**
     * Every mutation happens inside synchronized(servers); getServers hands out this same list
     * without taking the lock.
     */
    private val servers: MutableList<Uri>

    init {
        // One saved server per line; the user info before '@' is stored encrypted
        val spv = app.prefs.getString(prefsKey, "")!!
        // Blank lines are dropped by mapNotNull. For example, "ENC@host/dir" becomes
        // decryptPassword("ENC") + "@host/dir", while a line with no '@', or one starting with
        // '@', is kept unchanged and not decrypted.
        servers = spv.split('\n').mapNotNull {
            val uc = it.trim().takeIf { it.isNotEmpty() }
                ?.let {
                    try {
                        val i = it.indexOf('@')
                        val url = if (i <= 0) it else {
                            val enc = it.substring(0, i)
                            val pwd = BaseFileSystem.decryptPassword(enc)
                            pwd + it.substring(i)
                        }
                        // The "://" prefix gives an empty scheme, so the text after it is read as
                        // authority plus path; savePrefs and the dialogs build URIs the same way.
                        Uri.parse("://$url")
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                        null
                    }
                }

            uc
        }.toMutableList()
    }

    /**
     * Duplicates are found by comparing full string forms, so a URI that differs only in path or
     * fragment counts as new. Nothing is persisted here; callers follow up with savePrefs.
     */
    fun addUrl(url: Uri) {
        synchronized(servers) {
            val us = url.toString()
            if (servers.any { it.toString() == us })
                App.log("Already contains server: " + url.host)
            else
                servers.add(url)
        }
    }

    protected open fun createServerEntryFromUri(uri: Uri): ServerEntry = throw IllegalStateException("not implemented")

    protected fun getServers(): List<Uri> = servers

    /**
     * Removes every entry whose string form equals uri, and does not save.
     */
    open fun removeUrl(uri: Uri) {
        val us = uri.toString()
        synchronized(servers) {
            servers.removeAll { it.toString() == us }
        }
    }

    /**
     * The lock is held across all steps, and Java monitors are reentrant, so the nested
     * synchronized calls in removeUrl and addUrl do not block. se.uri is read again after cb, so
     * whatever URI it holds at that point is the one added and saved.
     */
    open fun replaceServer(se: ServerEntry, cb: () -> Unit) {
        synchronized(servers) {
            se.uri?.let { removeUrl(it) }
            cb()
            se.uri?.let { addUrl(it) }
            savePrefs()
        }
    }

    /**
     * Matches on authority alone, so when two saved servers share host and user info, the first in
     * list order wins. A fresh ServerEntry is created for each URI that is checked.
     */
    protected open fun findServer(uri: Uri): ServerEntry? {
        val authority = uri.authority
        synchronized(servers) {
            for (u in servers) {
                val s = createServerEntryFromUri(u)
                if (s.uri?.authority == authority) return s
            }
            return null
        }
    }

    /**
     * Writes one line per server in the form the init block reads back: encrypted user info, '@',
     * formatAuthority, path, then ?query and #fragment when present. An empty list deletes the key
     * instead of storing an empty value.
     */
    fun savePrefs() {
        val e = app.prefs.edit()
        synchronized(servers) {
            if (servers.isNotEmpty()) {
                val sv = servers.joinToString("\n") { u ->
                    var s = ""
                    val ui = u.encodedUserInfo
                    if (ui != null) {
                        s += BaseFileSystem.encryptPassword(ui) + "@"
                    }
                    s += formatAuthority(u) + u.path
                    u.query?.let { s += "?$it" }
                    u.fragment?.let { s += "#$it" }
                    s
                }
                e.putString(prefsKey, sv)
            } else
                e.remove(prefsKey)
        }
        e.apply()
        app.saveState()
    }

    /**
     * Only ServerEntry directories are handled. A 2FA error asks for a code: OK hands the typed
     * code to rejectChange, Cancel hands it null, and both then refresh the entry. Any other error
     * asks for a username and password.
     */
    override fun onInvalidName(e: BaseFileSystem.InvalidNameException, pane: Pane, de: DirEntry) {
        if (de !is ServerEntry) return

        val browser = pane.browser
        val dlg = BaseDialog(browser, 0, 0)
        if (e is BaseFileSystem.EmptyNameException2F) {
            val view = dlg.layoutInflater.inflate(R.layout.ask_2fa_code, null)
            val et = view.find<EditText>(R.id.code)
            view.findText(R.id.title).text = de.displayName2
            et.requestFocus()
            dlg.setView(view)
            dlg.setPositiveButton(R.string.ok) {
                de.rejectChange(et.text.toString())
                de.refresh(pane, false)
            }
            dlg.setNegativeButton(R.string.cancel) { de.rejectChange(null); de.refresh(pane, false) }
            dlg.show()
            return
        }

        val view = dlg.layoutInflater.inflate(R.layout.ask_user_and_pass, null)
        view.findText(R.id.server).text = de.displayName
        val username = view.find<EditText>(R.id.username)
        val password = view.find<EditText>(R.id.password)
        val ui = de.splitUserInfo()
        // When a username is already known, the password field is prefilled and its end icon is
        // removed.
        if (ui != null && ui.isNotEmpty()) {
            username.setText(ui[0])
            view.findViewById<TextInputLayout>(R.id.password_text).endIconMode = TextInputLayout.END_ICON_NONE
            if (ui.size > 1) password.setText(ui[1])
        }
        // For servers that allow anonymous access, the username field takes an email address, and
        // OK stays enabled only while the trimmed text matches Android's email pattern.
        if (de.isAnonymousAllowed) {
            val hint = app.getString(R.string.email)
            view.findViewById<TextInputLayout>(R.id.username_text).hint = hint
            username.afterTextChanged { s: String -> dlg.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = matchesEmail(s.trim()) }
        }

        dlg.setView(view)
        dlg.setPositiveButton(R.string.ok) {
            val user = username.text.toString().trim()
            val pass = password.text.toString().trim()
            de.setCredentials(user, pass)
            de.refresh(pane, false)
        }
        dlg.setNegativeButton(R.string.cancel, null)

        // After show, focus goes to the username field when it is unknown or empty, and to the
        // password otherwise. The email check is run once more so the OK button reflects a
        // prefilled username before any edit; exceptions are printed and ignored.
        try {
            dlg.show()
            if (ui != null && ui.isNotEmpty()) {
                if (ui[0].isEmpty())
                    username.requestFocus()
                else
                    password.requestFocus()
            } else
                username.requestFocus()
            if (de.isAnonymousAllowed) {
                val btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                btn.isEnabled = matchesEmail(username.text.toString().trim())
            }
            dlg.adjustForKeyboard()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Throws FileNotFoundException when no saved server has the URI's authority. For
     * "://host/docs/a.txt", pathInServ is true and the entry gets the path "docs/a.txt".
     */
    override fun resolveUri(uri: Uri): ListEntry {
        val se = findServer(uri) ?: throw FileNotFoundException("Saved server can't be resolved")
        val fullPath = uri.pathNotNull
        val pathInServ = fullPath.contains('/')
        val e = se.entryForUri(uri, pathInServ)
        e.setPath(fullPath.trimStart('/'))
        return e
    }

    /**
     * Clicking with no anchor view does nothing. Otherwise a one-item popup opens, and choosing
     * the item calls addServer with this entry's parent, which must be non-null.
     */
    class AddServerOperation(fs: BaseFileSystem, private val addServer: (Pane, DirEntry)->Unit)
        : ActionEntry(fs, R.drawable.le_add,fs.app.getString(R.string.add_server)) {

        override fun onClick(pane: Pane, view: View?) {
            if (view == null) return
            PopupMenu(pane.browser, true) { _, item, _ ->
                if (item.order == R.string.add_server)
                    addServer(pane, this@AddServerOperation.parent!!)
                true
            }.apply {
                addIconItem(R.drawable.le_add, R.string.add_server, R.string.add_server)
                showAt(view)
            }
        }
    }

    /**
     * Inner class, so saving goes through the outer file system's list and preferences. dismiss()
     * is a no-op so that button handlers leave the dialog open; only reallyDismiss, called from
     * Save, Cancel and Back, closes it.
     */
    abstract inner class EditServerDialog(
        protected val pane: Pane,
        protected val savedServer: ServerEntry?, private val parentEntry: DirEntry?,
        op: Operation, layoutResId: Int = R.layout.server_edit,
    ) : BaseDialog(pane.browser, op.priority, op.fallbackPriority) {
        protected val browser = pane.browser

        protected open fun onTestPassed() {}

        protected open fun getExtraPath(): String? = null

        /**
         * Builds "[extra;][user[:password]@]host[/path]/[#title]". For example, user "bob",
         * password "pw", host "h", path "dir", title "Home" with withFragment gives
         * "bob:pw@h/dir/#Home". With hidePassword the password is shown as four asterisks. Title
         * and host are not encoded.
         */
        protected open fun getUri(hidePassword: Boolean = false, withFragment: Boolean = false): String {
            val extra = getExtraPath()?.let { Uri.encode(it) }
            val user = getEncodedValue(userField)
            val password = getEncodedValue(passwordField)
            val host = getTrimmedText(hostField)
            val path = getTrimmedText(pathField)
            val title = getTrimmedText(nameField)
            var uri = if (TextUtils.isEmpty(extra)) "" else "$extra;"

            if (user.isNotEmpty()) {
                uri += user
                if (password.isNotEmpty()) {
                    uri += ":" + if (hidePassword) "****" else password
                }
            }
            // '@' is added whenever extra or user text comes before the host.
            if (uri.isNotEmpty()) uri += "@"
            if (host.isNotEmpty()) uri += host
            if (path.isNotEmpty()) {
                if (!path.startsWith("/")) uri += "/"
                uri += path
            }
            // The result always ends in '/', even when host and path are both empty.
            if (!uri.endsWith("/")) uri += "/"

            if (withFragment && title.isNotEmpty())
                uri += "#$title"
            return uri
        }

        protected abstract fun testConnection()

        /**
         * Captured once at construction; saveServer removes this URI before adding the edited one.
         */
        protected val initialUri: Uri? = savedServer?.uri

        /**
         * Kotlin runs property initializers and init blocks in source order, so root has to be
         * inflated before the findField calls below and before the init block.
         */
        private val root = layoutInflater.inflate(layoutResId, null) as ViewGroup

        private fun reallyDismiss() {
            super.dismiss()
        }

        override fun dismiss() {}

        override fun onBackPressed() { reallyDismiss() }

        protected open fun initSpecificPart(viewRoot: View, li: LayoutInflater, group: ViewGroup?) {
        }

        /**
         * Saves immediately and then updates the UI. An existing entry takes on the new URI and is
         * redrawn and refreshed; for a new server, the parent listing is refreshed instead.
         */
        protected open fun saveServer(newUrl: Uri) {
            savedServer?.setStyledText(null)
            initialUri?.let { removeUrl(it) }
            addUrl(newUrl)
            savePrefs()
            browser.showToast(browser.getString(R.string.saved))
            savedServer?.let {
                it.applyUri(newUrl)
                pane.notifyEntry(savedServer, null)
                savedServer.refresh(pane, false)
            } ?: let {
                parentEntry?.let {
                    it.refresh(pane, false)
                    pane.notifyDataSetChangedNow()
                }
            }
        }

        /**
         * findField also shrinks each field's hint to 70% of its size.
         */
        protected val nameField: EditText = findField(root, R.id.name)
        private val hostField: EditText = findField(root, R.id.host)
        private val pathField: EditText = findField(root, R.id.path)
        protected val userField: EditText = findField(root, R.id.username)
        protected val passwordField: EditText = findField(root, R.id.password)

        protected open fun applyFragment(fragment: String?) {}

        /**
         * Attached only to the host field, so both Test and Save are enabled exactly while the
         * host is non-empty. The listener touches the lateinit buttons, so host text is set only
         * after they are assigned below.
         */
        protected val onTextChanged: (String)->Unit = { s: String ->
            val enabled = s.isNotEmpty()
            butTest.isEnabled = enabled
            butSave.isEnabled = enabled
        }

        private lateinit var butTest: Button
        private lateinit var butSave: Button

        /**
         * Overrides of initSpecificPart and applyFragment run from here, before any subclass's own
         * property initializers have run.
         */
        init {
            val host = hostField
            initSpecificPart(root, layoutInflater, root.findViewById(R.id.specific_part))
            this.setView(root)
            host.afterTextChanged(onTextChanged)
            setPositiveButton(R.string.TXT_SAVE) {
                try {
                    saveServer(Uri.parse("://" + getUri(withFragment = true)))
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                }
                reallyDismiss()
            }
            setNeutralButton(R.string.test) { startServerTest() }
            setNegativeButton(R.string.cancel) { reallyDismiss() }
            show()
            // The buttons are fetched only after show().
            this@EditServerDialog.butTest = getButton(DialogInterface.BUTTON_NEUTRAL)
            this@EditServerDialog.butSave = getButton(DialogInterface.BUTTON_POSITIVE)

            if (initialUri != null) {
                nameField.setText(initialUri.fragment)
                hostField.setText(formatAuthority(initialUri))
                initialUri.path?.takeIf { it.startsWith("/") }?.let {
                    pathField.setText(it.trimStart('/'))
                }
                var path: String? = null
                // User info has the form [extra;]user[:password]
                initialUri.encodedUserInfo?.let {
                    var i = 0
                    var userEnd = 0
                    var pwd: String? = null
                    while (i < it.length) {
                        when (it[i]) {
                            ';' -> { path = it.substring(0, i); userEnd = i + 1 }
                            ':' -> { pwd = it.substring(i + 1); break }
                        }
                        i++
                    }
                    setDecodedText(userField, it.substring(userEnd, i))
                    setDecodedText(passwordField, pwd)
                }
                // The decoded extra part is handed to applyFragment, which does nothing by
                // default.
                applyFragment(path?.let { Uri.decode(it) })
            } else if (savedServer != null) {
                hostField.setText(savedServer.name.substringBefore('/'))
                val ui = savedServer.splitUserInfo()
                if (ui?.size == 2) {
                    userField.setText(ui[0])
                    passwordField.setText(ui[1])
                }
            } else
                hostField.setText(null)
            adjustForKeyboard()
        }

        /**
         * Constructing the test dialog is enough, since its init block shows it.
         */
        protected open fun startServerTest() {
            ServerTestDialog(browser)
        }

        /**
         * Cancel cancels the running task before closing the dialog. The trailing block of
         * createAsyncTask shows the recorded result, closes this dialog and then calls
         * onTestPassed.
         */
        open inner class ServerTestDialog(browser: Browser) : BaseDialog(browser, 0, R.string.test) {
            private var failed = false
            private var message: String? = null
            private var dialog: Cancelable? = null
            protected fun getDialog() = dialog

            init {
                this.setView(layoutInflater.inflate(R.layout.server_test, null))
                setNegativeButton(R.string.cancel) { dialog?.cancel(); dismiss() }
                dialog = createDialog()
                show()
            }

            protected open fun createDialog(): Cancelable = createAsyncTask({
                try {
                    testConnection()
                    setResult(false, "Server OK")
                } catch (e: BaseFileSystem.InvalidNameException) {
                    // An InvalidNameException with no message is reported as an invalid password.
                    val msg = e.message.let { if (it.isNullOrEmpty()) app.getString(R.string.TXT_INVALID_PASSWORD) else it }
                    setResult(true, msg)
                } catch (e: Exception) {
                    setResult(true, e.messageOrClassName)
                }
            }, null, null, null, false, "Server test", null) { showResult(); dismiss(); onTestPassed() }

            /**
             * Written from the test's lambda; both fields are set together under the dialog's
             * monitor.
             */
            protected fun setResult(failed: Boolean, msg: String?) { synchronized(this@ServerTestDialog) {
                this@ServerTestDialog.failed = failed
                message = msg
            } }

            protected fun setDialog(h: Cancelable?) { dialog = h }

            protected fun showResult() {
                if (failed)
                    browser.showError(message!!)
                else
                    browser.showMessage(message!!)
            }
        }

        /**
         * Runs a server check inside a shell dialog. run() applies the current field URI to the
         * server returned by getServer (password not hidden, no fragment), then calls
         * registerServer on the IO dispatcher. onTested is called when the shell is dismissed.
         */
        abstract inner class ServerTester<S: ServerEntry>(titleId: Int) {
            private val title: String = app.getString(titleId)
            val shell = ShellDialog(context, app, 0, title)

            protected abstract fun getServer(): S
            protected open fun onTested(se: S) {}
            /**
             * The default check lists the server's children.
             */
            protected open fun registerServer(se: S) {
                val listing = BaseFileSystem.DirListing(se, null, null, false, true)
                se.fileSystem.listChildren(listing)
            }

            private val output = StringBuilder(2000)

            /**
             * Runs on the shell's coroutine scope. The first piece of text adds a
             * copy-to-clipboard menu item, which copies everything collected in output.
             */
            protected fun appendText(s: CharSequence) {
                shell.launch {
                    if (output.isEmpty()) {
                        shell.addMenuItem(R.string.copy_to_clipboard, R.drawable.ctx_copy, true) { app.copyToClipboard(output, title) }
                    }
                    output.append(s)
                    shell.appendText(s)
                }
            }

            fun run() {
                val b = getServer()
                val c = object : ShellDialog.CommandSink {
                    override fun sendString(s: String) {}

                    override fun onDismiss() = onTested(b)
                }
                shell.attachProcess(c, false)
                b.applyUri(Uri.parse("://" + getUri()))

                this@EditServerDialog.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            registerServer(b)
                        }
                        shell.setStatus("Server OK", 1f)
                    } catch (e: Exception) {
                        shell.setStatus(app.getString(R.string.TXT_ERROR), 1f)
                        appendText(e.messageOrClassName.setErrorColor(app))
                    }
                }
            }
        }
    }

    /**
     * The entry is cast to ServerEntry, so this action must be offered only on server entries; the
     * message argument is always null from here.
     */
    abstract class ServerAction(titleId: Int, className: String) : Operation(R.drawable.op_settings, titleId, className) {
        override fun runOnEntry(browser: Browser, srcPane: Pane, pane: Pane?, le: ListEntry, toOtherPane: Boolean) {
            applyToServer(srcPane, le as ServerEntry, null)
        }
        abstract fun applyToServer(pane: Pane, server: ServerEntry?, message: MessageEntry?)
    }

    /**
     * Asks for confirmation first. OK removes the URI from the saved list, persists the list and
     * drops the entry from the pane; Cancel changes nothing.
     */
    object RemoveServerOperation : Operation(R.drawable.le_remove, R.string.remove, "ServerRemoveOperation") {
        override fun shouldCloseBrowser() = true
        override fun runOnEntry(browser: Browser, srcPane: Pane, pane: Pane?, le: ListEntry, toOtherPane: Boolean) {
            val uri = (le as ServerEntry).uri
            val fs = le.fileSystem as ServerFileSystemWithSavedServers<*>
            BaseDialog(browser, priority, 0).apply {
                setTitle(browser.getString(fallbackPriority) + " " + le.displayName)
                setMessage(browser.getText(R.string.TXT_Q_ARE_YOU_SURE))
                setPositiveButton(R.string.ok) {
                    uri?.let { fs.removeUrl(it) }
                    fs.savePrefs()
                    srcPane.removeEntry(le)
                }
                setNegativeButton(R.string.cancel, null)
                show()
            }
        }
    }

    companion object {
        private fun getEncodedValue(text: EditText): String = getTrimmedText(text).encodeValue()
        /**
         * Uri.encode escapes ':', ';' and '@', so typed credentials cannot break the separators
         * that getUri writes and the edit dialog splits on.
         */
        private fun String.encodeValue() = Uri.encode(this).replace("+", "%20")
        private fun matchesEmail(s: CharSequence): Boolean = Patterns.EMAIL_ADDRESS.matcher(s).matches()
        private fun setDecodedText(text: EditText, s: String?) { text.setText(s?.let { Uri.decode(it) }) }
        fun findField(root: View, id: Int): EditText = root.findViewById<EditText>(id).also { ed ->
            ed.hint?.let {
                val hs = SpannableString(it)
                hs.setSpan(RelativeSizeSpan(.7f), 0, it.length, 0)
                ed.hint = hs
            }
        }
        fun getTrimmedText(ed: EditText) = ed.text.toString().trim()
    }
}
