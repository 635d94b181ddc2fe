/*
 * Builds the about dialog. It inflates the layout and wires the optional web link, a hidden crash
 * ID, the version text and a donate section. It also runs a two-image morph on the author picture:
 * each tap animates a blend between the two images through one shared bitmap and pixel buffer.
 * After an odd number of completed runs, a long press opens a numeric soft keyboard on a hidden
 * view. Digits then arrive in onKeyDown, which builds a number and hands it to the constructor
 * callback once it reaches 100.
 */
package com.elnerel.Xplorf

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import com.elnerel.Xplorf.ops.DonateOperation
import com.elnerel.Xplorf.utils.LicenseManager
import com.selrevan.util.findView
import com.selrevan.util.findText
import com.selrevan.util.getDrawableCompat
import com.selrevan.util.setGone
import com.selrevan.util.setInvisible
import com.selrevan.util.setVisible
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** [BaseDialog] subclass displaying X-plore version information, donate options,
 * an animated author image and a hidden numeric code entry. */
class AboutDialog(
    parentActivity: Activity,
    private val onSecretKeyEntered: (Int) -> Unit
) : BaseDialog(parentActivity, 0, 0) {
    private val activity = parentActivity
    private val app = parentActivity.application as App
    private val keyInputView: KeyInputView
    /**
     * Running number built from typed digits; reset to 0 each time it is handed to
     * onSecretKeyEntered.
     */
    private var enteredCode = 0

    init {
        setCanceledOnTouchOutside(true)
        val v = layoutInflater.inflate(R.layout.about, null) as ViewGroup

        setTitle(app.getString(R.string.TXT_ABOUT) + " X-plore")

        if (!app.isDebugMode()) v.findView(R.id.debug_mode_mark).setGone()
        // When links are allowed, the whole existing text of web_link becomes one clickable span,
        // and LinkMovementMethod is what lets that span receive taps.
        if (!app.isWebLinkDisabled()) {
            val webLink = v.findText(R.id.web_link)
            val s = SpannableStringBuilder(webLink.text)
            s.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer-site.example"))
                        )
                    } catch (e: ActivityNotFoundException) {
                        // Thrown when no app can handle the view intent, so the tap only logs.
                        e.printStackTrace()
                    }
                }
            }, 0, webLink.text.length, 0)
            webLink.text = s
            webLink.movementMethod = LinkMovementMethod.getInstance()
        }

        val installationId = v.findText(R.id.installation_id)
        // Stays hidden until the logo is long-pressed, which fills it with the app's uuid.
        installationId.setGone()

        /////////// Long press on logo reveals crash ID ///////////
        v.findView(R.id.logo).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                installationId.setVisible()
                installationId.text = "Crash ID: " + app.uuid
                return true
            }
        }
        )

        ////////// Mask animation ///////////////
        val me = v.findView(R.id.me) as ImageView

        // Copies every pixel of a bitmap drawable into a row-major array of width times height;
        // the cast throws if the drawable is not a BitmapDrawable.
        fun loadPixels(res: Int): IntArray {
            val b = app.getDrawableCompat(res) as BitmapDrawable
            val bmap = b.bitmap!!
            val w1 = bmap.width
            val h1 = bmap.height
            val arr = IntArray(w1 * h1)
            bmap.getPixels(arr, 0, w1, 0, 0, w1, h1)
            return arr
        }

        val mask = app.getDrawableCompat(R.drawable.author_mask) as BitmapDrawable
        val maskBmap = mask.bitmap
        val left = loadPixels(R.drawable.author)
        val right = loadPixels(R.drawable.author_1)

        // The mask sets the frame size, and blendImage indexes both author arrays by mask pixel,
        // so each must hold at least w*h pixels.
        val w = maskBmap.width
        val h = maskBmap.height
        val vertexCount = w * h
        val maskPixels = IntArray(vertexCount)
        maskBmap.getPixels(maskPixels, 0, w, 0, 0, w, h)

        // One bitmap and one buffer are reused for every frame; the ImageView shows this bitmap,
        // so invalidate is enough to display a new frame.
        val bmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmap.setHasAlpha(true)
        val targetPixels = IntArray(vertexCount)
        var left2right = false

        blendImage(w, h, left, right, maskPixels, bmap, targetPixels, 0)
        me.setImageDrawable(BitmapDrawable(app.resources, bmap))

        // Declared before assignment so the lambda can reinstall itself as the click listener when
        // a run ends.
        lateinit var warp: (View) -> Unit
        warp = { view: View ->
            view.setOnClickListener(null)
            launch {
                val range = 0..256
                // A forward run blends 0, 8, ..., 256 (33 frames about 16 ms apart) and ends on
                // the second image; the next run goes 256 down to 0 and returns to the first.
                for (a in (if (left2right) range.reversed() else range) step 8) {
                    blendImage(w, h, left, right, maskPixels, bmap, targetPixels, a)
                    me.invalidate()
                    delay(16)
                }
                // Flipped only after a run finishes, so it records which image is now fully shown.
                left2right = !left2right
                view.setOnClickListener(warp)
            }
        }

        me.setOnClickListener(warp)
        // Consumes the long press only while the second image is shown; otherwise returns false so
        // the press is not consumed.
        me.setOnLongClickListener {
            if (left2right) {
                openKeyboard()
                true
            } else false
        }


        ////////// Version read ///////
        try {
            val version = app.versionName
            v.findText(R.id.version).text = version
        } catch (e: Exception) {
        }

        setView(v)

        // Created in init because it is a val; it is placed in the content so openKeyboard can
        // focus it.
        keyInputView = KeyInputView(app)
        v.addView(keyInputView)

        setupDonate(v)
    }

    /** Blends [left] and [right] by [alpha], applies the mask's alpha channel and writes the result into [bm]. */
    private fun blendImage(
        w: Int,
        h: Int,
        left: IntArray,
        right: IntArray,
        maskPixels: IntArray,
        bm: Bitmap,
        targetPixels: IntArray,
        alpha: Int
    ) {
        // Each pixel is mixed channel by channel, then its alpha is replaced by the low byte of
        // the mask pixel, so the mask shapes the visible outline.
        for (i in maskPixels.indices) {
            val c1 = ArgbColor(left[i])
            c1.blend(ArgbColor(right[i]), alpha)
            c1.setAlpha(maskPixels[i] and 0xff)
            targetPixels[i] = c1.toArgb()
        }
        bm.setPixels(targetPixels, 0, w, 0, 0, w, h)
    }

    private class ArgbColor(argb: Int) {
        private var a = (argb ushr 24) and 0xff
        private var r = (argb ushr 16) and 0xff
        private var g = (argb ushr 8) and 0xff
        private var b = (argb) and 0xff

        fun blend(other: ArgbColor, mix: Int) {
            a = mixValue(a, other.a, mix)
            r = mixValue(r, other.r, mix)
            g = mixValue(g, other.g, mix)
            b = mixValue(b, other.b, mix)
        }

        fun setAlpha(newAlpha: Int) {
            a = newAlpha
        }

        fun toArgb() =
            (a shl 24) or (r shl 16) or (g shl 8) or b

        companion object {
            /**
             * Weighted mix with mix in 0..256, where 0 keeps v1 and 256 gives v2; for example
             * v1=200, v2=100, mix=128 gives (25600+12800)>>8 = 150.
             */
            private fun mixValue(v1: Int, v2: Int, mix: Int) =
                (v1 * (256 - mix) + v2 * mix).ushr(8)
        }
    }

    private class KeyInputView(context: Context) : androidx.appcompat.widget.AppCompatTextView(context) {
        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
            // Asks for a numeric keyboard type, and returning null creates no text connection.
            outAttrs.inputType = EditorInfo.TYPE_CLASS_NUMBER
            return null
        }
    }

    private fun openKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyInputView.isFocusableInTouchMode = true
        keyInputView.requestFocus()
        imm.showSoftInput(keyInputView, 0)
    }

    private fun setupDonate(v: ViewGroup) {
        val donateInfo = v.findView(R.id.donate_info)
        DonateActivity.showDonateInfo(app, donateInfo)
        val donateAgain = v.findView(R.id.donate_again)
        // With no purchase the repeat-donate block is hidden; with one, the button works only
        // while the shop count is below 5 and is otherwise made invisible while keeping its space.
        if (!LicenseManager.hasAnyPurchase()) {
            donateAgain.setGone()
        } else {
            val donateAgainButton = donateAgain.findView(R.id.donate_again_button)
            if (LicenseManager.getShopCount() < 5) {
                donateAgainButton.setOnClickListener {
                    dismiss()
                    DonateOperation.INSTANCE.openDonate(app, activity, "About")
                }
            } else donateAgainButton.setInvisible()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        try {
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard opened by openKeyboard work
            // with this dialog's window.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Typed digits accumulate into a code that is passed to onSecretKeyEntered once it reaches 100
        if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            // For example, keys 4, 0, 7 give 4, 40, 407; 407 reaches 100, is passed on, the dialog
            // closes and the count restarts, while leading zeros add nothing, so 0, 0, 1, 2, 3
            // yields 123.
            enteredCode *= 10
            enteredCode += keyCode - KeyEvent.KEYCODE_0
            if (enteredCode >= 100) {
                onSecretKeyEntered(enteredCode)
                dismiss()
                enteredCode = 0
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
