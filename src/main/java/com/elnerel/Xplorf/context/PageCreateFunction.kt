package com.elnerel.Xplorf.context

/**
 * Creates a TMDB context page from the template's page creation parameters.
 */
internal object PageCreateFunction : Function1<ContextPageTemplate.PageCreateParams, ContextPageTmdb> {
    override fun invoke(p1: ContextPageTemplate.PageCreateParams) = ContextPageTmdb(p1)
}
