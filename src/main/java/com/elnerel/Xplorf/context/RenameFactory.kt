/*
 * Exposes the ContextPageMultiRename constructor as a function from page create parameters to a
 * page.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.PageDescriptor.PageCreateParams

internal object RenameFactory {
    val creator: (PageCreateParams) -> ContextPageMultiRename = ::ContextPageMultiRename
}
