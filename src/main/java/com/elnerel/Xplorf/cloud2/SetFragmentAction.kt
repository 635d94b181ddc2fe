/*
 * When invoked, copies the stored Uri with its fragment replaced and hands that copy to
 * server.applyUri.
 */
package com.elnerel.Xplorf.cloud2

import android.net.Uri

private class SetFragmentAction(private val uri: Uri,
																private val server: MegaCoServer,
																private val fragment: String
) : () -> Unit {

	private fun applyFragment() = server.applyUri(uri.buildUpon().fragment(fragment).build())
	override fun invoke() = applyFragment()
}
