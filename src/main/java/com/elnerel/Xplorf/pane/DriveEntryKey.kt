/*
 * Builds a key from the URI-encoded `email`, the server info's typeHost, and the raw `email` after
 * '#'.
 */
package com.elnerel.Xplorf.pane

import android.net.Uri
import com.elnerel.Xplorf.cloud.GoogleDriveFileSystem

internal class DriveEntryKey(private val email: String) : () -> String {
	override fun invoke(): String {
		val fs = GoogleDriveFileSystem.serverInfo
		return "${Uri.encode(email)}@${fs.typeHost}#$email"
	}
}
