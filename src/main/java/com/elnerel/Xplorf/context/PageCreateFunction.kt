/*
 * Stateless function that builds a ContextPageTmdb from the given page creation parameters.
 */
package com.elnerel.Xplorf.context

internal object PageCreateFunction : Function1<PageDescriptor.PageCreateParams, ContextPageTmdb> {
    override fun invoke(p1: PageDescriptor.PageCreateParams) = ContextPageTmdb(p1)
}
