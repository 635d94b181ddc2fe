/*
 * Maps a genre to its text: its name, or an empty string when the name is null.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.tmdb.TmdbApi.MovieInfoBase

internal object ItemTextMapper : Function1<MovieInfoBase.Genre, CharSequence> {
    override fun invoke(it: MovieInfoBase.Genre) = it.name ?: ""
}
