/*
 * Click handler that ignores the clicked view and passes its stored URL to the page's
 * openHomepage.
 */
package com.elnerel.Xplorf.context

import android.view.View

class SingleItemClickListener(
    private val url: String,
    private val page: ContextPageTmdb
) : View.OnClickListener {

    override fun onClick(v: View) {
        page.openHomepage(url)
    }
}
