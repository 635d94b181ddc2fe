/*
 * Adds an about entry to the operation list that isVisible shows only while debugEnabled is true.
 * Running it opens an AboutDialog whose callback receives a numeric code and runs the one matching
 * diagnostic action.
 */
package com.elnerel.Xplorf.ops

import com.ralrevel.FingerprintAuth
import com.selrevan.util.createAsyncTask
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.AboutDialog
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.storage.VolumeDetector
import com.elnerel.Xplorf.utils.LicenseManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object AboutOperation : Operation(R.drawable.op_about, R.string.TXT_ABOUT, "AboutOperation") {
	/**
	 * isVisible returns this value, so while it is false the operation stays hidden.
	 */
	private val debugEnabled = false
	override val isVisible: Boolean
		get() = debugEnabled

	override fun runOnBrowser(browser: Browser, secondary: Boolean) {
		AboutDialog(browser) { which ->
			browser.app.apply {
				// A code that matches no branch does nothing.
				when(which) {
					908 -> {
						App.log("Clear Android keystore")
						FingerprintAuth.clearKeyStore()
					}
					907 -> {
						NewsOperation.resetNews(this)
						browser.refreshAll()
					}
					903 -> {
						LicenseManager.enabledShops.forEach { it.initialize(this) }
					}
					902 -> {
						LicenseManager.reset()
					}
					991 -> {
						App.log("assert")
					}
					990 -> {
						App.log("Simulated crash")
						throw RuntimeException("Testing crash")
					}
					992 -> {
						// keeps allocating memory until the app runs out of it
						createAsyncTask<Unit>({
							// The list keeps a reference to every chunk, so none can be collected.
							// At one 1 MiB chunk per 10 ms sleep, use grows by at most about 100
							// MiB per second until allocation fails.
							val allocations = mutableListOf<ByteArray>()
							while(true) {
								val chunk = ByteArray(1024 * 1024)
								allocations.add(chunk)
								Thread.sleep(10)
							}
						}, onPostExecute = {
						})
					}
					899 -> {
						// Starts 300 separate tasks, i from 0 to 299. Each logs its index in the
						// background and again when done.
						for (i in 0..299) {
							createAsyncTask({
								App.log("Async $i")
							}, onPostExecute = {
								App.log(" done $i")
							})
						}
					}
					152 -> {
						showToast("Creating log of file volumes")
						val f = File("/sdcard/X-plore volumes.txt")
						// Deleting first means the file holds only this run's output.
						f.delete()
						try {
							FileOutputStream(f).use { out ->
								VolumeDetector(this) {
									try {
										// Each value passed to the VolumeDetector callback becomes
										// one line. A failed write is printed and later values are
										// still written.
										out.write("$it\n".toByteArray())
									} catch (e: IOException) {
										e.printStackTrace()
									}
								}
							}
						} catch (e: IOException) {
							e.printStackTrace()
							// Only a failure to open the file reaches this toast, because write
							// errors are caught inside the callback.
							showToast(e.messageOrClassName)
						}
					}
				}
			}
		}.show()
	}
}
