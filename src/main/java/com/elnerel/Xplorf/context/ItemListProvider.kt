/*
 * Supplies the case options for the loader's rename page on demand.
 */
package com.elnerel.Xplorf.context

internal class ItemListProvider(private val loader: PageLoader) {
    fun provide() = with(loader) { getCaseOptions(rename) }
}
