/*
 * Click handler that launches a coroutine on the page to fetch a person's details by the credit's
 * id, keep the matching profile images and fill the binding, showing a toast on failure. The job
 * is stored on the binding while it runs and set to null when it ends. person.context.cancelJobs()
 * is called right after the launch and again when the coroutine finishes.
 */
package com.elnerel.Xplorf.context

import android.view.View
import com.elnerel.Xplorf.context.ContextPageTmdb.PagePerson
import com.elnerel.Xplorf.context.ContextPageTmdb.PagePerson.PersonBinding
import com.elnerel.Xplorf.tmdb.TmdbApi.CastMember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CoroutineClickListener(
    private val page: ContextPageTmdb,
    private val person: PagePerson,
    private val binding: PersonBinding,
    private val credit: CastMember,
    private val name: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        binding.setJob(page.launch {
            try {
                // Dispatchers.IO keeps the network request off the caller's dispatcher.
                val details = async(Dispatchers.IO) {
                    page.tmdb.getPersonDetails(credit.id)
                }.await()
                val filmography = details.images?.profiles?.filter {
                    // Drops images that have no path, and any image whose path equals the name
                    // passed in.
                    it.path != null && it.path != name
                }
                // An empty filtered list is turned into null, so the binding never receives an
                // empty list.
                binding.setFilmography(filmography?.takeIf { it.isNotEmpty() })
                binding.showDetails(details)
            } catch (e: Exception) {
                page.app.showToast(page.errorText(e))
            }
            binding.setJob(null)
            person.context.cancelJobs()
        })
        person.context.cancelJobs()
    }
}
