/*
 * Pane option whose enabled flag reads the app's isEnabledByApp on each access.
 */
package com.elnerel.Xplorf.pane

class PaneOptionQ(
	private val pane: Pane,
	name: String,
	prop: g.k0.e_2<*>?,
	cl: g.k0.d_2<*>?,
	index: Int,
	extra: Any?,
	flags: Int
) :
	Pane.PaneOption(name, prop, cl, index, extra, flags) {
	override val enabled: Boolean get() = pane.app.isEnabledByApp
}
