/*
 * Shows a dialog that either recovers a saved password with a fingerprint or saves a typed one
 * under fingerprint protection, with an optional typed-password fallback. FingerprintAuth checks
 * at construction whether fingerprint use is possible and, if so, loads the Android key store.
 * showDialog masks the flags to match and opens the inner FingerprintDialog. The dialog builds an
 * AES/CBC cipher from the stored key and passes it to FingerprintManager.authenticate. On success,
 * onAuthenticated decrypts or encrypts and reports through the open hooks, which subclasses
 * override.
 */
package com.ralrevel

import android.annotation.TargetApi
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.selrevan.util.afterTextChanged
import com.selrevan.util.find
import com.selrevan.util.getColorCompat
import com.selrevan.util.messageOrClassName
import com.selrevan.util.isVisible
import com.selrevan.util.postDelayedCancellable
import com.selrevan.util.setGone
import com.selrevan.util.setInvisible
import com.selrevan.util.setVisible
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import java.lang.System.arraycopy
import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

open class FingerprintAuth(app: App, private val keyName: String) {
	// held untyped so that the class loads on systems without FingerprintManager
	private val fpManager: Any? = if (Build.VERSION.SDK_INT >= 23) app.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager? else null
	private val fingerprintManager: FingerprintManager?
		@TargetApi(23) get() = fpManager as FingerprintManager?
	private var keyStore: KeyStore? = null

	/**
	 * True on API 23+ whenever the manager reports hardware, even if no finger is enrolled or the
	 * keyguard is not secure; the init check also requires those.
	 */
	val isFingerprintHardwarePresent: Boolean get() = Build.VERSION.SDK_INT >= 23 && fingerprintManager?.isHardwareDetected ?: false
	/**
	 * The store is set only when init found fingerprint usable and the load succeeded, so this
	 * also stands for "fingerprint is usable".
	 */
	val hasKeyStore: Boolean get() = keyStore != null

	init {
		if (Build.VERSION.SDK_INT >= 23) {
			// The try block is the body of this if. An unusable fingerprint leaves keyStore null,
			// which strips flags 2 and 4 in showDialog.
			if (checkFingerprintUsable(app, fingerprintManager))
			try {
				val k = KeyStore.getInstance("AndroidKeyStore")
				k.load(null)
				keyStore = k
			} catch (e: Exception) {
				e.printStackTrace()
				App.log("Fingerprint keystore load: ${e.messageOrClassName}")
			}
		}
	}

	/**
	 * Flag bits are 1 for password fallback, 2 for fingerprint, 4 for offering to save and 0x10000
	 * to allow an empty submit. For example, flags 7 without a key store become 7 and not 6, which
	 * is 1, so only the password is offered. Flags 6 become 0, and the method returns null without
	 * showing anything.
	 */
	fun showDialog(app: App, act: Activity, theme: Int, title: String?, flags: Int, encryptedPassword: ByteArray? = null): BaseDialog? {
		var fl = flags
		// without a key store, fingerprint (2) and encryption (4) are not possible
		if (!hasKeyStore)
			fl = fl and 6.inv()
		if (fl == 0) return null
		val dlg = FingerprintDialog(app, act, theme, title, fl, encryptedPassword)
		dlg.show()
		return dlg
	}

	private inner class FingerprintDialog(private val app: App, act: Activity, theme: Int, title: String?, flags: Int,
																				private val encryptedPassword: ByteArray?)
		: BaseDialog(act, theme, 0), Runnable {
		private val resources = act.resources
		private val hintColor = resources.getColor(if (app.isDarkTheme()) R.color.fingerprint_hint_dark else R.color.fingerprint_hint)
		private val passwordFallback: Boolean = flags and 1 != 0
		/**
		 * Lets OK and the IME action submit even when the field is empty.
		 */
		private val alwaysValid: Boolean = flags and 0x10000 != 0
		private val showSaveOption: Boolean = flags and 4 != 0
		/**
		 * One signal serves the whole dialog. onStop cancels it, and AuthCallback ignores errors
		 * once it is cancelled.
		 */
		private val cancelSignal = CancellationSignal()
		private val fingerprintContainer: View
		private val passwordContainer: View
		private val passwordField: EditText
		private val statusText: TextView
		private val descriptionText: TextView
		private val iconView: ImageView
		private val saveCheckBox: CheckBox
		private var cipher: Cipher? = null
		private val authCallback = if (Build.VERSION.SDK_INT >= 23) AuthCallback() else null
		private val fingerprintAvailable: Boolean
		private val cancelButton: View
		private val okButton: View
		/**
		 * Set when the save authentication starts. The next authentication error is swallowed once
		 * and clears the flag.
		 */
		private var awaitingAuth = false
		/**
		 * A non-null value switches onAuthenticated from decrypting to encrypting this text.
		 */
		private var pendingPassword: String? = null

		init {
			if (title != null) setTitle(title)
			val inflater = act.layoutInflater
			val root = inflater.inflate(R.layout.fingerprint_dialog, null).also { setView(it) }
			fingerprintContainer = root.find(R.id.fingerprint_container)
			passwordContainer = root.find(R.id.password_container)
			passwordField = root.find(R.id.password)
			statusText = root.find(R.id.fingerprint_status)
			descriptionText = root.find(R.id.fingerprint_description)
			iconView = root.find(R.id.fingerprint_icon)
			saveCheckBox = root.find(R.id.use_fp_in_future)

			val tryTouch = flags and 2 != 0
			var fingerprintAvailable: Boolean
			// On API 23+, fingerprint counts as available only if a cipher could be built. Below
			// 23 it just mirrors the flag, with no cipher, so onStart never calls authenticate.
			fingerprintAvailable = if (Build.VERSION.SDK_INT >= 23) {
				if (tryTouch) {
					cipher = createCipher(encryptedPassword)
					cipher != null
				} else false
			} else tryTouch
			if (fingerprintAvailable) {
				if (passwordFallback)
					descriptionText.setText(R.string.or)
			} else {
				fingerprintContainer.setGone()
				if (!passwordFallback) {
					// With neither fingerprint nor password entry, the result path runs straight
					// away. It is posted so that it runs after construction has finished.
					postDelayedCancellable(0, ::onAuthenticated)
				}
			}
			this.fingerprintAvailable = fingerprintAvailable

			cancelButton = root.find<View>(R.id.cancel).apply {
				setOnClickListener { dismiss() }
			}
			okButton = root.findViewById(R.id.ok)

			// Sets the initial "touch sensor" hint, the same state that the delayed reset in
			// showErrorMessage restores.
			run()
			if (passwordFallback) {
				passwordField.setOnEditorActionListener { _, i, _ ->
					if ((i == EditorInfo.IME_NULL || i == EditorInfo.IME_ACTION_GO) && canSubmit()) {
						submitPassword()
						true
					} else false
				}
				passwordField.postDelayed(object : Runnable {
					override fun run() {
						(app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(passwordField, 0)
					}
				}, 500)

				passwordField.afterTextChanged { updateState() }

				// When fingerprint is available, the box starts hidden and updateState shows it
				// only once text is typed.
				if (!showSaveOption || fingerprintAvailable) saveCheckBox.setGone()

				okButton.setOnClickListener { submitPassword() }
			} else {
				passwordContainer.setGone()
				okButton.setGone()
			}
			setOnDismissListener { onDialogDismissed() }
		}

		/**
		 * Keeps OK in step with canSubmit. When the box is hidden it is also unchecked, so a
		 * hidden box can never trigger a save in submitPassword.
		 */
		private fun updateState() {
			okButton.isEnabled = canSubmit()
			if (showSaveOption && fingerprintAvailable) {
				val has = hasPasswordText()
				if (saveCheckBox.isVisible != has) {
					if (has) saveCheckBox.setVisible() else {
						saveCheckBox.setGone()
						saveCheckBox.isChecked = false
					}
				}
			}
		}

		@TargetApi(23)
		private fun encryptAndAuthenticate(newPassword: String) {
			try {
				val random = SecureRandom()
				val key = loadKey() ?: createKey()
				val c = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7)
				c.init(Cipher.ENCRYPT_MODE, key, random)
				cipher = c
				fingerprintContainer.setVisible()
				passwordContainer.setGone()
				descriptionText.setText(R.string.use_fp_to_save_pass)
				okButton.setInvisible()
				pendingPassword = newPassword

				awaitingAuth = true
				fingerprintManager?.authenticate(FingerprintManager.CryptoObject(c), cancelSignal, 0, checkNotNull(authCallback), null)
			} catch (e: Exception) {
				app.reportError(e, "ask finger save")
				e.printStackTrace()
				dismiss()
				onError(e.messageOrClassName)
			}
		}

		@TargetApi(23)
		private fun createKey(): Key {
			try {
				val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
				// Requiring user authentication means the key can only be used through a
				// CryptoObject after a successful fingerprint match.
				keyGen.init(KeyGenParameterSpec.Builder(
					keyName,
					KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
					.apply {
						setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						setUserAuthenticationRequired(true)
						setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					}.build()
				)
				return keyGen.generateKey()
			} catch (e: Exception) {
				App.log("Fingerprint create key: ${e.messageOrClassName}")
				throw e
			}
		}

		private fun createCipher(iv: ByteArray?): Cipher? {
			return CipherLoader().loadCipher(iv)
		}

		/**
		 * After deletion, loadKey returns null, so the next encrypt or empty-IV load creates a
		 * fresh key. Data encrypted with the old key can no longer be decrypted.
		 */
		private fun invalidateKey() {
			try {
				keyStore?.deleteEntry(keyName)
			} catch (e: KeyStoreException) {
				e.printStackTrace()
				App.log("Fingerprint invalidate key: ${e.messageOrClassName}")
			}

		}

		private fun hasPasswordText() = passwordField.length() > 0

		private fun canSubmit(): Boolean = alwaysValid || hasPasswordText()

		private fun loadKey(): Key? {
			return KeyLoader().loadStoredKey()
		}

		@TargetApi(23)
		private inner class KeyLoader {
			/**
			 * Returns null after deleting the entry when the key is unrecoverable or permanently
			 * invalidated. Other exceptions propagate to the caller.
			 */
			fun loadStoredKey(): Key? {
				try {
					return keyStore?.getKey(keyName, null)
				} catch (e: UnrecoverableKeyException) {
					invalidateKey()
				}
				// Occurs if new finger is added
				catch (e: KeyPermanentlyInvalidatedException) {
					invalidateKey()
				}
				return null
			}
		}

		@TargetApi(23)
		private inner class CipherLoader {
			/**
			 * On a GeneralSecurityException, which includes an invalidated key found during init,
			 * the key is deleted and loading is retried once with allowRecreateKey false. A second
			 * failure, or any other exception, yields null.
			 */
			fun loadCipher(iv: ByteArray?, allowRecreateKey: Boolean = true): Cipher? {
				try {
					return initCipher(iv)
				} catch (e: GeneralSecurityException) {
					App.log("Fingerprint init cipher(2): ${e.messageOrClassName}")
					if (allowRecreateKey) {
						invalidateKey()
						return loadCipher(iv, false)
					}
				} catch (e: Exception) {
					App.log("Fingerprint init cipher (${e.javaClass.simpleName}): ${e.messageOrClassName}")
					e.printStackTrace()
				}
				return null
			}

			private fun initCipher(iv: ByteArray?): Cipher? {
				var key = try {
					loadKey()
				} catch (e: Exception) {
					App.log("Fingerprint load key: ${e.messageOrClassName}")
					throw e
				}
				// A key is created only when there is no encrypted data. With data but no key,
				// decryption is impossible, so the method returns null and fingerprint is reported
				// unavailable.
				if (key == null && iv == null) key = createKey()
				if (key == null) return null
				val c = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7)
				// The first 16 bytes of the encrypted blob are its IV, matching the layout built
				// in onAuthenticated. A shorter array makes arraycopy throw, and loadCipher turns
				// that into null.
				val v = ByteArray(16)
				if (iv != null) arraycopy(iv, 0, v, 0, v.size)
				else SecureRandom().nextBytes(v)
				try {
					c.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(v))
				} catch (e: Exception) {
					App.log("Fingerprint init cipher: ${e.messageOrClassName}")
					throw e
				}
				return c
			}
		}

		/**
		 * Runs after a successful match, or directly when neither fingerprint nor password is
		 * offered. Every path that does not fail ends with dismiss, then onResult with
		 * isFromTouchId true.
		 */
		private fun onAuthenticated() {
			val newPwd = pendingPassword
			var pwd: String?
			if (newPwd != null) {
				val c = cipher ?: return
				try {
					val e = c.doFinal(newPwd.toByteArray())
					val iv = c.iv
					if (iv.size != 16) throw IllegalStateException("Invalid IV")
					pwd = newPwd

					// The stored blob is the IV followed by the ciphertext. For example, a 16-byte
					// IV and 32 bytes of ciphertext give a 48-byte array.
					val v = ByteArray(iv.size + e.size)
					arraycopy(iv, 0, v, 0, iv.size)
					arraycopy(e, 0, v, iv.size, e.size)
					onEncrypted(v)
				} catch (e: GeneralSecurityException) {
					e.printStackTrace()
					pwd = e.message
					// An IllegalBlockSizeException deletes the key. Other failures are reported to
					// app.reportError only once per process, through the shared isInvalidated
					// flag.
					if (e is IllegalBlockSizeException) {
						invalidateKey()
						pwd = "Invalid key, please retry"
					} else {
						if (!isInvalidated) {
							isInvalidated = true
							app.reportError(e, "Fingerprint encrypt")
						}
					}
					dismiss()
					onError("Failed to encrypt the data: ${pwd ?: e.javaClass.simpleName}")
					return
				}

			} else {
				val enc = encryptedPassword
				pwd = if (enc != null) {
					val c = cipher ?: return

					try {
						// Skips the 16 IV bytes; for a 48-byte blob, it decrypts bytes 16 to 47.
						// Both toByteArray and String use UTF-8, so the text round-trips.
						val bin = c.doFinal(enc, 16, enc.size - 16)
						String(bin)
					} catch (e: GeneralSecurityException) {
						// onEncrypted(null) tells the owner that the stored blob is unusable. With
						// a fallback, the dialog switches to password entry instead of closing.
						onEncrypted(null)
						onError("Failed to decrypt the data.")
						if (passwordFallback) {
							run()
							descriptionText.setVisible()
							passwordContainer.setVisible()
							fingerprintContainer.setGone()
							cancelButton.isEnabled = true
							if (showSaveOption) saveCheckBox.setVisible()
							return
						}

						dismiss()
						return
					}
				} else null
			}
			dismiss()
			onResult(pwd, true)
		}

		/**
		 * Saves through fingerprint only if the box is ticked; otherwise it returns the typed text
		 * directly, with isFromTouchId false.
		 */
		private fun submitPassword() {
			val newPwd = passwordField.text.toString()
			if (showSaveOption && saveCheckBox.isChecked) encryptAndAuthenticate(newPwd)
			else {
				dismiss()
				onResult(newPwd, false)
			}
		}

		/**
		 * Posts this dialog's run after 1600 ms to restore the hint. Removing pending callbacks
		 * first makes each new message restart the timer.
		 */
		private fun showErrorMessage(error: CharSequence) {
			iconView.setImageResource(R.drawable.ic_fingerprint_error)
			statusText.text = error
			statusText.setTextColor(statusText.context.getColorCompat(R.color.fingerprint_warning))
			statusText.removeCallbacks(this)
			statusText.postDelayed(this, 1600)
		}

		/**
		 * Authentication starts on every start and is cancelled in onStop. The cipher exists only
		 * when fingerprint is available on API 23+.
		 */
		override fun onStart() {
			super.onStart()
			if (fingerprintAvailable && Build.VERSION.SDK_INT >= 23 && authCallback != null) {
				val c = cipher
				if (c != null) fingerprintManager?.authenticate(FingerprintManager.CryptoObject(c), cancelSignal, 0, authCallback, null)
			}
		}

		override fun onStop() {
			super.onStop()
			cancelSignal.cancel()
		}

		override fun run() {
			statusText.setTextColor(hintColor)
			statusText.text = resources.getString(R.string.touch_sensor)
			iconView.setImageResource(R.drawable.ic_fp_40px)
		}

		@TargetApi(23)
		private inner class AuthCallback : FingerprintManager.AuthenticationCallback() {
			override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
				// Errors after cancellation, such as those caused by onStop, are ignored.
				if (!cancelSignal.isCanceled) {
					if (awaitingAuth) {
						awaitingAuth = false
						return
					}

					showErrorMessage(errString)

					iconView.postDelayed(object : Runnable {
						override fun run() {
							onError(errString)
							// A failure while unlocking with a fallback just hides the fingerprint
							// area and leaves password entry open. A failure while saving closes
							// the dialog.
							if (passwordFallback && pendingPassword == null) {
								fingerprintContainer.setGone()
							} else dismiss()
						}
					}, 1600)
				}
			}

			override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
				showErrorMessage(helpString)
			}

			override fun onAuthenticationFailed() {
				val s = resources.getString(R.string.fingerprint_not_recognized)
				showErrorMessage(s)
			}

			override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
				// Removes any pending hint reset so the success state stays on screen.
				statusText.removeCallbacks(this@FingerprintDialog)
				iconView.setImageResource(R.drawable.ic_fingerprint_success)
				statusText.setTextColor(resources.getColor(R.color.fingerprint_success))
				statusText.text = resources.getString(R.string.fingerprint_success)
				descriptionText.setInvisible()
				// Cancel is disabled during the 500 ms before onAuthenticated runs, so the result
				// cannot be interrupted.
				cancelButton.isEnabled = false
				if (passwordContainer.isVisible) passwordContainer.setInvisible()

				iconView.postDelayed(object : Runnable {
					override fun run() {
						onAuthenticated()
					}
				}, 500)
			}
		}

		/**
		 * Runs updateState once the dialog is shown so that OK and the save box start in the right
		 * state.
		 */
		override fun show() {
			super.show()
			if (passwordFallback) {
				updateState()
			}
		}
	}

	/**
	 * Hooks for subclasses; each is empty here, so results are dropped unless a subclass overrides
	 * them.
	 */
	protected open fun onResult(password: String?, isFromTouchId: Boolean) {}
	protected open fun onEncrypted(bytes: ByteArray?) {}
	protected open fun onError(err: CharSequence) {}
	protected open fun onDialogDismissed() {}

	companion object {
		/**
		 * Process-wide, so encryption failures other than IllegalBlockSizeException are sent to
		 * reportError at most once per process.
		 */
		private var isInvalidated = false

		/**
		 * Usable only on API 23+ with detected hardware, at least one enrolled fingerprint and a
		 * secure keyguard. A SecurityException from the hardware check counts as unusable.
		 */
		private fun checkFingerprintUsable(app: App, fingerprintManager: FingerprintManager?): Boolean {
			if (Build.VERSION.SDK_INT >= 23 && fingerprintManager != null) {
				try {
					if (!fingerprintManager.isHardwareDetected) return false
				} catch (e: SecurityException) {
					e.printStackTrace()
					App.log("Fingerprint hw detect: ${e.messageOrClassName}")
					return false
				}

				if (!fingerprintManager.hasEnrolledFingerprints()) return false

				val keyguardManager = app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
				return keyguardManager.isKeyguardSecure
			}
			return false
		}

		/**
		 * Deletes every alias this app holds in AndroidKeyStore, not just keyName. Errors are
		 * printed and otherwise ignored.
		 */
		fun clearKeyStore() {
			if (Build.VERSION.SDK_INT >= 23)
				try {
					val keyStore = KeyStore.getInstance("AndroidKeyStore")
					keyStore.load(null)

					val aliases = keyStore.aliases()
					while (aliases.hasMoreElements()) keyStore.deleteEntry(aliases.nextElement())
				} catch (e: Exception) {
					e.printStackTrace()
				}
		}
	}
}
