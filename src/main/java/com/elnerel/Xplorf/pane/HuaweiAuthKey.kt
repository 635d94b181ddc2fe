/*
 * Reads the auth result carried by the intent and builds a key from the URI-encoded access token
 * and the drive server's typeHost. A failed result throws its exception, or IllegalStateException
 * when it has none.
 */
package com.elnerel.Xplorf.pane

import android.content.Intent
import android.net.Uri
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.elnerel.Xplorf.cloud.HuaweiDriveServer

internal class HuaweiAuthKey(private val intent: Intent) : () -> String {
	override fun invoke(): String {
		val authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(intent)
		return if (authHuaweiIdTask.isSuccessful) {
			val at = authHuaweiIdTask.result.accessToken
			"${Uri.encode(at)}@${HuaweiDriveServer.serverInfo.typeHost}"
		} else throw authHuaweiIdTask.exception ?: IllegalStateException()
	}
}
