/*
 * Holder factory for the cast list. It ignores the builder and creates a PagePerson in the given
 * parent from credits.cast, using CharacterProperty.INSTANCE. PagePerson is an inner class, so
 * each holder is bound to the page passed to this factory.
 */
package com.elnerel.Xplorf.context

import android.view.ViewGroup
import com.elnerel.Xplorf.context.ContextPageTmdb.Builder
import com.elnerel.Xplorf.context.ContextPageTmdb.ItemHolder
import com.elnerel.Xplorf.tmdb.TmdbApi.MovieInfoBase

internal class PageItemFactory(val credits: MovieInfoBase.Credits, list: ArrayList<*>, val page: ContextPageTmdb, info: MovieInfoBase) :
    Function2<Builder, ViewGroup, ItemHolder> {
    override fun invoke(p1: Builder, p2: ViewGroup): ItemHolder {
        val r = p2
        return page.PagePerson(r, credits.cast, CharacterProperty.INSTANCE)
    }
}
