/*
 * Builds and shows the dialog that sets up a copy or move of the selected entries, and passes the
 * choices to CopyOperation.startCopy when OK is pressed. The constructor does the work in order:
 * it fills the source and destination labels, then sets up the optional source-name edit, the
 * destination name block used in zip and rename modes, the zip password lock button and the move
 * checkbox. It then shows the dialog and prefills the destination name. While the dialog is open,
 * a coroutine sums the item sizes on a background dispatcher and shows the running total through a
 * conflated channel. The lock button's tag holds the zip password, which the nested PasswordDialog
 * sets and the OK handler reads.
 */
package com.elnerel.Xplorf.ops.copy

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import com.selrevan.util.afterTextChanged
import com.selrevan.util.beforeLastDot
import com.selrevan.util.find
import com.selrevan.util.findView
import com.selrevan.util.findText
import com.selrevan.util.formatSize
import com.selrevan.util.fileExtension
import com.selrevan.util.messageOrClassName
import com.selrevan.util.setGone
import com.selrevan.util.setInvisible
import com.selrevan.util.setVisible
import com.selrevan.util.setVisibleNotGone
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.ops.Operation
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.utils.NameFilter
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.MimeTyped
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlin.math.min

class CopyMoveSetupDialog(
    private val op: CopyOperation,
    val browser: Browser,
    val srcPane: Pane,
    val dstPane: Pane,
    val dstDir: DirEntry,
    val items: EntryList,
    private val srcParent: DirEntry,
    style: Int,
    theme: Int,
    move: Boolean,
    private val zipMode: Boolean,
    private val renameEnabled: Boolean
) : BaseDialog(browser, theme, style) {

    private val rootView = layoutInflater.inflate(R.layout.op_ask_copy_move, null)
    private val operationText = rootView.findText(R.id.operation)
    private val srcNameText = rootView.findText(R.id.src_name)
    private val srcNameEdit = rootView.find<EditText>(R.id.src_name_edit)
    private val lockButton = rootView.find<ImageButton>(R.id.lock)
    private val moveModeBox = rootView.find<CheckBox>(R.id.move_mode)
    private val dstNameEdit: EditText

    /**
     * Holds the open PasswordDialog, or null; a non-null value stops a second one from opening,
     * and its dismiss callback resets this to null.
     */
    private var dialog: Dialog? = null

    init {
        showHelp(browser, browser.getString(R.string.TXT_COPYING), R.drawable.op_copy, "copying")

        rootView.findText(R.id.dst_path).apply {
            setCompoundDrawablesWithIntrinsicBounds(dstDir.iconRes, 0, 0, 0)
            text = dstDir.path2
        }
        // Shows op.iconRes when the dialog opens in move mode and op.titleRes otherwise; the move
        // checkbox listener keeps the same choice.
        operationText.setText(if (move) op.iconRes else op.titleRes)

        srcNameEdit.setGone()
        when (items.size) {
            1 -> {
                rootView.findView(R.id.mark_icon).setGone()
                val selName = items[0].name2
                srcNameText.text = selName
                // The source name can be edited only for a single item outside zip and rename
                // modes; tapping its row swaps the label for the edit field.
                if (!zipMode && !renameEnabled) srcNameEdit.apply {
                    setText(selName)
                    setSelection(text.length)
                    (srcNameText.parent as View).setOnClickListener {
                        srcNameText.setGone()
                        srcNameEdit.setVisible()
                        browser.app.showToast(R.string.change_dst_name)
                        srcNameEdit.requestFocus()
                    }
                    filters = arrayOf(NameFilter(CharArray(0), 1, null))
                }
            }
            else -> srcNameText.text = items.size.toString()
        }

        val nameBlock = rootView.findView(R.id.file_name_block)
        dstNameEdit = nameBlock.findViewById(R.id.dst_file_name)
        val fileExists = nameBlock.findView(R.id.file_already_exists)
        if (zipMode || renameEnabled) {
            fileExists.setGone()
            dstNameEdit.addTextChangedListener(
                object : Operation.NameInputWatcher(this, dstDir) {
                    override fun updatePositiveButton(name: String, enabled: Boolean) {
                        super.updatePositiveButton(name, enabled)
                        fileExists.setVisibleNotGone(!enabled && name.isNotEmpty())
                    }
                }
            )
            dstNameEdit.filters = arrayOf(NameFilter(CharArray(0), 1, null))

            val title = nameBlock.findText(R.id.dst_name_title)
            if (zipMode) {
                title.setText(R.string.zip_file)
                title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.le_zip, 0, 0, 0)
                lockButton.apply {
                    alpha = 0.75f
                    setImageResource(R.drawable.unlocked)
                    setOnClickListener {
                        // A null tag means no password is set: a tap opens the password dialog,
                        // and a tap while a password is set clears it and restores the unlocked
                        // look.
                        if (tag == null) {
                            if (dialog == null) {
                                dialog = PasswordDialog(browser, { dialog = null }) { password ->
                                    tag = password
                                    alpha = 1f
                                    setImageResource(R.drawable.lock)
                                }
                            }
                        } else {
                            browser.app.showToast(R.string.TXT_PASSWORD_CLEARED)
                            tag = null
                            alpha = 0.75f
                            setImageResource(R.drawable.unlocked)
                        }
                    }
                }
            } else {
                // Only the first item decides between the folder and file title and icon.
                val folder = items[0].isSelectable
                title.setText(if (folder) R.string.TXT_MAKE_DIR else R.string.TXT_SORT_NAME)
                title.setCompoundDrawablesWithIntrinsicBounds(
                    if (folder) R.drawable.le_folder else R.drawable.le_file, 0, 0, 0
                )
                lockButton.setGone()
            }
        } else nameBlock.setGone()

        // The move checkbox is offered only when op.iconRes is non-zero and the destination file
        // system reports it can move into dstDir; otherwise it is hidden and copyMode stays false.
        if (op.iconRes != 0 && dstDir.fileSystem.canMove(dstDir)) {
            if (move) moveModeBox.isChecked = true
            moveModeBox.setOnCheckedChangeListener { _, checked ->
                operationText.setText(if (checked) op.iconRes else op.titleRes)
            }
        } else moveModeBox.setGone()

        setContentView(rootView)
        setPositiveButton(R.string.ok) {
            // Nothing starts while another copy is in progress, per
            // CopyOperation.isCopyInProgress.
            if (!CopyOperation.isCopyInProgress(browser)) {
                val copyMode = moveModeBox.isChecked
                val dstName = when {
                    zipMode || renameEnabled -> dstNameEdit.text.toString()
                    // An unchanged single-item name becomes null, so startCopy gets a name only
                    // when the user actually edited it.
                    items.size == 1 -> srcNameEdit.text.toString().let { if (it == items[0].name2) null else it }
                    else -> null
                }
                // The password is passed only in zip mode, taken from the lock button's tag, which
                // is null when none was entered.
                op.startCopy(browser, srcPane, dstPane, dstDir, items, srcParent, copyMode, zipMode, dstName, if (zipMode) lockButton.tag as String? else null)
            }
        }
        setNegativeButton(R.string.cancel, null)

        launch {
            val progress = rootView.findView(R.id.size_progress)
            val sizeView = rootView.findText(R.id.size)
            val sizeChannel = Channel<Long>(Channel.CONFLATED)
            val sizeCounter = SizeCounter(sizeChannel)
            launch(Dispatchers.Default) {
                try {
                    for (e in items) sizeCounter.countSize(e)
                    sizeChannel.close()
                } catch (e: Exception) {
                    sizeChannel.close(e)
                }
            }
            try {
                for (sz in sizeChannel) {
                    sizeView.text = sz.formatSize(false)
                    delay(100)
                }
                sizeView.text = sizeCounter.total.formatSize(false)
            } catch (e: Exception) {
                sizeView.text = e.messageOrClassName
            }
            progress.setInvisible()
        }
        show()
        getButton(DialogInterface.BUTTON_POSITIVE).requestFocus()

        // Prefills the destination name. With several items, the first item's parent supplies the
        // base name, and a file's extension is dropped before the suffix is added.
        if (zipMode || renameEnabled) {
            var selName = items[0]
            if (items.size > 1) selName = selName.parent!!
            var name = selName.name2
            if (!selName.isSelectable) name = beforeLastDot(name)
            var selEnd = name.length
            var selStart = 0
            // Zip example: "photo.jpg" becomes "photo.zip", with "photo" selected (selStart 0,
            // selEnd 5).
            if (zipMode) {
                name += ".zip"
            } else {
                // Rename example: for "photo.jpg", the base is "photo " and the first try is
                // "photo (1).jpg" with "(1)" selected. If that name exists, "photo (2).jpg"
                // follows, and the ninth try is used even if it exists.
                name += ' '
                selStart = name.length
                val fExt = if (selName.isSelectable) null else fileExtension(selName.name2)
                val base = name
                // pick the first "name (n)" not yet present in the destination, at most up to 9
                for (i in 1..9) {
                    name = "$base($i)"
                    selEnd = name.length
                    if (fExt != null) name += ".$fExt"
                    if (i == 9 || !dstDir.fileSystem.exists2(dstDir, name)) break
                }
            }
            with(dstNameEdit) {
                setText(name)
                // setText passes through the field's input filters, so the stored text can be
                // shorter than name; clamping keeps the selection in range.
                val maxEnd = text.length
                val end = min(maxEnd, selEnd)
                setSelection(min(maxEnd, selStart), end)
            }
            dstNameEdit.requestFocus()
            adjustForKeyboard()
        }
    }

    /**
     * Closes an open password dialog when this dialog leaves the window.
     */
    override fun onDetachedFromWindow() {
        dialog?.dismiss()
    }

    /**
     * Walks entries depth-first. Each MimeTyped entry adds its size and sends the running total;
     * each DirEntry is listed through its resolved file system and recursed into; other entries
     * add nothing. The channel is conflated, so send never waits for the UI.
     */
    private class SizeCounter(private val sizes: Channel<Long>) {
        var total = 0L

        suspend fun countSize(e: ListEntry) {
            if (e is MimeTyped) {
                total += e.size
                sizes.send(total)
            } else if (e is DirEntry) {
                val fs = e.resolveFileSystem()
                val dir = BaseFileSystem.DirListing(e)
                fs.listChildren(dir).forEach { countSize(it) }
            }
        }
    }

    /**
     * Asks for a zip password twice. The IME Go action on either field, or OK, passes the password
     * to onEntered only when isInputValid holds. onDismiss runs on every dismissal, which lets the
     * owner clear its reference.
     */
    private class PasswordDialog(
        activity: Activity,
        val onDismiss: () -> Unit,
        val onEntered: (String) -> Unit
    ) : BaseDialog(activity, 0, 0) {

        private lateinit var edPass: EditText
        private lateinit var edRepeat: EditText
        private lateinit var butOk: Button

        init {
            val rootView = layoutInflater.inflate(R.layout.op_copy_move_password, null)
            for (i in 0..1) {
                rootView.findViewById<EditText>(if (i == 0) R.id.password else R.id.repeat).apply {
                    imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_GO
                    setOnEditorActionListener { _, _, _ ->
                        if (isInputValid()) {
                            onEntered(edPass.text.toString())
                            dismiss()
                            true
                        } else false
                    }
                    inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
                    transformationMethod = PasswordTransformationMethod.getInstance()
                    afterTextChanged {
                        butOk.isEnabled = isInputValid()
                    }
                    if (i == 0) edPass = this else edRepeat = this
                }
            }
            rootView.find<CheckBox>(R.id.show).setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    edPass.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    edPass.transformationMethod = null
                    edRepeat.setText(null)
                    edRepeat.isEnabled = false
                } else {
                    edPass.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
                    edPass.transformationMethod = PasswordTransformationMethod.getInstance()
                    edRepeat.isEnabled = true
                }
                butOk.isEnabled = isInputValid()
                // Keeps the cursor at the end after the input type and transformation change.
                edPass.setSelection(edPass.text.length)
            }
            setContentView(rootView)
            setPositiveButton(R.string.ok) {
                if (isInputValid()) {
                    onEntered(edPass.text.toString())
                }
            }
            setNegativeButton(R.string.cancel, null)
            setOnDismissListener { onDismiss() }
            show()
            edPass.requestFocus()
            // OK starts disabled, and each text change recomputes it; butOk is assigned only here,
            // after show().
            butOk = getButton(DialogInterface.BUTTON_POSITIVE).apply { isEnabled = false }
            adjustForKeyboard()
        }

        /**
         * Example: "abc" with repeat "abd" is invalid, but "abc" alone is valid while the repeat
         * field is disabled.
         */
        private fun isInputValid(): Boolean {
            val pass = edPass.text.toString()
            return pass.isNotEmpty() && (!edRepeat.isEnabled || pass == edRepeat.text.toString())
        }
    }
}
