/*
 * Map from favourite path to an optional title, loaded from the preference "Favorites" plus the
 * index. It is stored as colon-joined pieces, each "path" or "path*title".
 */
package com.elnerel.Xplorf.pane

import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry

class FavoritesMap internal constructor(app: App, idx: Int) : HashMap<String, String?>() {

	fun isFavoriteEntry(le: ListEntry): Boolean {
		// Only directories can be favourites.
		return if (le is DirEntry) isFavoritePath(le.path) else false
	}

	fun isFavoritePath(path: String): Boolean {
		return containsKey(path)
	}

	init {
		clear()

		val prefName = "Favorites$idx"
		val favorites = app.prefs.getString(prefName, null)

		if (favorites != null) {
			var modified = false

			// Text after the first '*' is the title: "docs*Work" maps docs to Work. If unquoting
			// changes any piece, the list is saved again at once, which also refreshes the
			// browser.
			for (favorite in favorites.split(":")) {
				var fav = App.unquote(favorite)
				if (fav != favorite)
					modified = true

				val starIdx = fav.indexOf('*')
				var title: String? = null
				if (starIdx != -1) {
					title = fav.substring(starIdx + 1)
					fav = fav.substring(0, starIdx)
				}

				put(fav, title)
			}
			if (modified)
				save(app, idx)
		}
	}

	fun save(app: App, idx: Int) {
		val prefName = "Favorites$idx"
		val e = app.prefs.edit()

		// An empty map removes the preference instead of storing an empty value.
		if (!isEmpty()) {
			var favs: String? = null
			for ((favorite, title) in entries) {
				var f = favorite
				if (title != null)
					f = "$favorite*$title"
				// {a to null, b to T} becomes "a:b*T", in HashMap iteration order.
				favs = if (favs == null) f else "$favs:$f"
			}
			e.putString(prefName, favs)
		} else
			e.remove(prefName)
		e.apply()

		app.browser?.refreshAll()
	}
}
