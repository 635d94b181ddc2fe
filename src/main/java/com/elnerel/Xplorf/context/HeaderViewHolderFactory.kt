/*
 * Stateless holder factory for the (Builder, ViewGroup) to ItemHolder function type that ignores
 * the builder and wraps the parent in a new HeaderViewHolder.
 */
package com.elnerel.Xplorf.context

import android.view.ViewGroup
import com.elnerel.Xplorf.context.ContextPageTmdb.Builder
import com.elnerel.Xplorf.context.ContextPageTmdb.HeaderViewHolder
import com.elnerel.Xplorf.context.ContextPageTmdb.ItemHolder

internal object HeaderViewHolderFactory : Function2<Builder, ViewGroup, ItemHolder> {
    override fun invoke(p1: Builder, p2: ViewGroup) : ItemHolder = HeaderViewHolder(p2)
}
