/*
 * Finds a video file's TMDB match and shows its details as a stack of inflated rows. onStart runs
 * showMatch once: it loads the configuration and the match's details on the IO dispatcher. It then
 * shows either a message with a search row, or the rows that showDetails builds, which addRows
 * inflates and hands to each row's creator. The PageRefine tab edits the query parsed from the
 * file name, and a chosen result returns through showResult, which saves it and runs showMatch
 * again. personRows lets one people row cancel the detail loads of the others.
 */
package com.elnerel.Xplorf.context

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.contentValuesOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.PageDescriptor.PageCreateParams
import com.elnerel.Xplorf.tmdb.TmdbApi
import com.elnerel.Xplorf.tmdb.TmdbApi.CastMember
import com.elnerel.Xplorf.tmdb.TmdbApi.Image
import com.elnerel.Xplorf.tmdb.TmdbApi.ImageConfig
import com.elnerel.Xplorf.tmdb.TmdbApi.ImageSize
import com.elnerel.Xplorf.tmdb.TmdbApi.MovieInfoBase
import com.elnerel.Xplorf.tmdb.TmdbApi.PersonDetails
import com.selrevan.util.find
import com.selrevan.util.findText
import com.selrevan.util.findView
import com.selrevan.util.messageOrClassName
import com.selrevan.util.setGone
import com.selrevan.util.setVisible
import com.selrevan.util.setVisibleNotGone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.reflect.KProperty1

/**
 * Cast, guest stars and crew share this one type, so CastRow and PagePerson take the same list
 * element.
 */
typealias Person = CastMember

/** One row of the details: its title, its layout, and the function that makes its view. */
class IterationStatus(titleRes: Int, layoutRes: Int, val creator: (IterationStatus, ViewGroup) -> RowView)
    : ContextPageTmdb.Builder(titleRes, layoutRes)

/** The view of one row, made over the row's inflated layout. */
abstract class RowView(val root: ViewGroup)

/**
 * Movie or TV details from TMDB for a video file: the match is found from the file name (or
 * taken from the cache), then title, people and pictures are shown as rows.
 */
class ContextPageTmdb(cp: PageCreateParams) : ContextPageBase(cp) {
    /**
     * Queries use the device language, and showResult saves the same language with the chosen
     * match.
     */
    val tmdb = TmdbApi(Locale.getDefault().language)
    /**
     * The container that clearRows empties and that addRows and addMessage fill, in order.
     */
    private val content = root.find<ViewGroup>(R.id.list)
    /**
     * PagePerson rows register here in their init and clearRows empties it, so it holds only the
     * people rows now shown.
     */
    internal val personRows = ArrayList<PagePerson>()
    /**
     * Each page made from this template gets this page as owner, so PageRefine can call back into
     * showResult.
     */
    private val refineTemplate = PageDescriptor(R.layout.context_page_recycler_view, R.drawable.ctx_search, R.string.tmdb_refine_search) { PageRefine(it, this) }

    /** Title and layout of one row; the row's title is left out when titleRes is 0. */
    open class Builder(val titleRes: Int, val layoutRes: Int)

    abstract class ItemHolder(root: ViewGroup) : RowView(root)

    /** A row that shows only its title. */
    class HeaderViewHolder(root: ViewGroup) : ItemHolder(root)

    /**
     * Being one-shot, a page started again keeps its details; a null match makes showMatch look
     * the file up.
     */
    override fun onStart() = launchOnceMain {
        showMatch(null)
    }

    fun errorText(e: Exception): String = e.messageOrClassName

    /**
     * Stays null until loadConfiguration has succeeded; image loading and image clicks check it
     * first.
     */
    private val config: ImageConfig? get() = tmdb.configuration

    /** Finds the match of the file (or takes [match]) and shows its details. */
    private suspend fun showMatch(match: TmdbApi.Match?) {
        // Clearing first lets the loading message replace any earlier details or error.
        clearRows()
        addMessage(getString(R.string.loading))
        try {
            // The configuration loads before the match so that image URLs can be built later; a
            // null from findBestMatch makes info null.
            val info = withContext(Dispatchers.IO) {
                tmdb.loadConfiguration()
                (match ?: tmdb.findBestMatch(app, file))?.let { tmdb.getDetails(it) }
            }
            clearRows()
            // Without a match, the search row still lets the user refine the query.
            if (info == null) {
                addMessage(getString(R.string.movie_not_found))
                // The header layout with titleRes 0 has its title hidden by addRows, and SearchRow
                // shows it again.
                addRows(listOf(IterationStatus(0, R.layout.ctx_tmdb_header) { _, v -> SearchRow(v) }))
            } else
                showDetails(info)
        } catch (e: Exception) {
            // Any failure in configuration, matching or details ends here, with the same search
            // row as the no-match case.
            clearRows()
            addMessage(getString(R.string.TXT_ERROR) + "\n" + errorText(e))
            addRows(listOf(IterationStatus(0, R.layout.ctx_tmdb_header) { _, v -> SearchRow(v) }))
        }
    }

    private fun showDetails(info: MovieInfoBase) {
        val rows = ArrayList<IterationStatus>()
        // Rows appear in list order: title, then the credits header and each non-empty people
        // list, then the picture rows.
        rows += IterationStatus(0, R.layout.ctx_tmdb_title, TitleViewFactory(this, info))
        // Details without credits get no credits header and no people rows.
        info.credits?.let { credits ->
            rows += IterationStatus(R.string.tmdb_credits, R.layout.ctx_tmdb_header, HeaderViewHolderFactory)
            if (credits.cast.isNotEmpty())
                rows += IterationStatus(R.string.tmdb_cast, R.layout.ctx_tmdb_people, PageItemFactory(credits, rows, this, info))
            if (credits.guestStars.isNotEmpty())
                rows += IterationStatus(R.string.tmdb_guest_stars, R.layout.ctx_tmdb_people, TertiaryPageFactory(credits, rows, this, info))
            if (credits.crew.isNotEmpty())
                rows += IterationStatus(R.string.tmdb_crew, R.layout.ctx_tmdb_people, SecondaryPageFactory(credits, rows, this, info))
        }
        // Called like a function with each picture list, its title, start index 0, load size and
        // the shared rows list.
        val addImages = ResultRowBuilder(this)
        // Other kinds of MovieInfoBase add no picture rows; a TV episode has stills only.
        when (info) {
            is TmdbApi.MovieInfo -> info.images?.let {
                addImages(it.posters, R.string.tmdb_posters, 0, ImageSize.POSTER_SIZE_MINI, rows)
                addImages(it.backdrops, R.string.tmdb_backdrops, 0, ImageSize.BACKDROP_SIZE_SMALL, rows)
            }
            is TmdbApi.TvInfo -> info.images?.let {
                addImages(it.posters, R.string.tmdb_posters, 0, ImageSize.POSTER_SIZE_MINI, rows)
                addImages(it.backdrops, R.string.tmdb_backdrops, 0, ImageSize.BACKDROP_SIZE_SMALL, rows)
            }
            is TmdbApi.TvEpisodeInfo -> info.images?.let {
                addImages(it.stills, R.string.tmdb_stills, 0, ImageSize.BACKDROP_SIZE_SMALL, rows)
            }
        }
        // Nothing is inflated until the whole list is built.
        addRows(rows)
    }

    private fun clearRows() {
        // personRows is emptied with the views, so PersonJobs never reaches rows that are gone.
        content.removeAllViews()
        personRows.clear()
    }

    private fun addRows(list: List<IterationStatus>) {
        for (s in list) {
            // Inflating against content without attaching gives the row content's layout params;
            // it is added only after its creator has bound it.
            val v = inflater.inflate(s.layoutRes, content, false) as ViewGroup
            v.findViewById<TextView?>(R.id.title)?.let {
                // The title view is optional in a layout; titleRes 0 hides it.
                if (s.titleRes != 0) it.setText(s.titleRes) else it.setGone()
            }
            // The returned RowView is not kept: each row binds its views in its init.
            s.creator(s, v)
            content.addView(v)
        }
    }

    private fun addMessage(text: CharSequence) {
        val v = inflater.inflate(R.layout.ctx_tmdb_header, content, false) as ViewGroup
        HeaderViewHolder(v).root.findText(R.id.title).text = text
        content.addView(v)
    }

    fun openHomepage(url: String) {
        pane.browser.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Opens the search tab, where another match can be chosen. */
    private fun refineSearch() {
        // The search tab opens right after this page's own tab.
        host.insertAfter(descriptor, refineTemplate)
    }

    /** Takes the chosen search result as the file's match, remembered until changed again. */
    internal fun showResult(result: MovieInfoBase, query: TmdbApi.SearchParameters) {
        // For a movie episode is null, so tv_show_info is saved as null.
        val episode = query.tvEpisodeInfo
        app.settingsDb.saveTmdbMeta(file.minHeight, contentValuesOf(
            "search_language" to tmdb.language,
            // search time 0 keeps the row valid for good
            "search_time" to 0L,
            "tv_show_info" to episode?.encode(),
            "tmdb_id" to result.id
        ))
        // An explicit match skips findBestMatch, so the chosen result is shown rather than the
        // file-name guess.
        launch { showMatch(TmdbApi.Match(result.id, tmdb.language, episode)) }
    }

    private fun loadImage(view: ImageView, path: String?, size: ImageSize) {
        val cfg = config
        // Clearing the drawable keeps a recycled view from showing an older picture.
        if (path == null || cfg == null) view.setImageDrawable(null)
        else Glide.with(view).load(cfg.buildImageUrl(path, size)).into(view)
    }

    /**
     * Uses the header layout's title as a clickable label.
     */
    private inner class SearchRow(root: ViewGroup) : ItemHolder(root) {
        init {
            root.findText(R.id.title).run {
                setVisible()
                setText(R.string.tmdb_refine_search)
                setOnClickListener { refineSearch() }
            }
        }
    }

    inner class TitleRow(root: ViewGroup, info: MovieInfoBase) : ItemHolder(root) {
        init {
            loadImage(root.find(R.id.image), info.posterPath, ImageSize.POSTER_SIZE_SMALL)
            // The poster is clickable only when it has a path and the configuration is loaded.
            info.posterPath?.let { p ->
                config?.let { root.findView(R.id.image).setOnClickListener(ImageViewClickListener(it, this@ContextPageTmdb, p, info.name.orEmpty())) }
            }
            root.findText(R.id.name).text = info.name
            // For example, year 2010, average 7.04 from 120 votes and no genres give "2010 ·
            // 7.0/10"; with 0 votes the rating is left out, and Locale.US keeps the dot.
            root.findText(R.id.status).text = listOfNotNull(
                info.year,
                info.voteAverage.takeIf { info.voteCount > 0 }?.let { String.format(Locale.US, "%.1f/10", it) },
                info.genres.joinToString(transform = ItemTextMapper).takeIf { it.isNotEmpty() }
            ).joinToString(" · ")
            root.findText(R.id.value).text = info.overview
            root.findView(R.id.button).run {
                val url = info.homepage
                // Without a homepage URL the button is not shown and its listener is null.
                setVisibleNotGone(!url.isNullOrEmpty())
                setOnClickListener(url?.let { SingleItemClickListener(it, this@ContextPageTmdb) })
            }
            root.findView(R.id.search).setOnClickListener { refineSearch() }
        }
    }

    /** A row of people, each with a picture, a name and an optional second line. */
    open inner class CastRow(root: ViewGroup, val cast: List<Person>) : ItemHolder(root) {
        init {
            val list = root.find<RecyclerView>(R.id.list)
            list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = cast.size
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ctx_tmdb_person, parent, false)) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val p = cast[position]
                    val v = holder.itemView
                    loadImage(v.find(R.id.image), p.path, ImageSize.PROFILE_SIZE_SMALL)
                    v.findText(R.id.name).text = p.name
                    v.findText(R.id.status).text = label(p)
                    // The listener is set on each bind, since the holder is reused for other
                    // people.
                    v.setOnClickListener(onPersonClick(p))
                }
            }
        }

        protected open fun label(p: Person): String? = null
        protected open fun onPersonClick(p: Person): View.OnClickListener? = null
    }

    /** People with the part each had ([prop]: character or job); a click shows the person's details. */
    inner class PagePerson(root: ViewGroup, people: List<CastMember>, private val prop: KProperty1<*, *>) : CastRow(root, people) {
        /**
         * Binds the details area that opens under this row for a clicked person.
         */
        val binding = PersonBinding(root.find(R.id.details))

        /** Loading of person details runs for one row at a time. */
        val context = PersonJobs()

        init {
            personRows += this
        }

        @Suppress("UNCHECKED_CAST")
        override fun label(p: Person) = (prop as KProperty1<CastMember, String?>).get(p)

        override fun onPersonClick(p: Person) = CoroutineClickListener(this@ContextPageTmdb, this, binding, p, p.path.orEmpty())

        /** Shows the given images of the person in the details. */
        fun showCredits(items: List<String>, selected: String?) {
            // indexOf gives -1 when selected is null or missing, which coerceAtLeast turns into 0,
            // the first image.
            binding.showImages(items, ImageSize.PROFILE_SIZE_BIG, items.indexOf(selected).coerceAtLeast(0))
        }

        inner class PersonJobs {
            fun cancelJobs() {
                // Cancels and clears the loading job of every other people row, leaving this row's
                // own job alone.
                personRows.forEach { if (it !== this@PagePerson) it.binding.setJob(null, true) }
            }
        }

        inner class PersonBinding(private val view: ViewGroup) {
            private var job: Job? = null
            private var images: List<Image>? = null

            /**
             * Without cancel, the old job keeps running and is only forgotten.
             */
            fun setJob(j: Job?, cancel: Boolean = false) {
                if (cancel) job?.cancel()
                job = j
            }

            fun setFilmography(list: List<Image>?) {
                images = list
                val button = view.findView(R.id.button)
                // A null list hides the filmography button and leaves the image strip empty.
                button.setVisibleNotGone(list != null)
                button.setOnClickListener(list?.let { BatchActionClickListener(it, this@PagePerson) })
                showImages(list?.mapNotNull { it.filePath } ?: emptyList(), ImageSize.PROFILE_SIZE_SMALL, 0)
            }

            fun showDetails(d: PersonDetails) {
                view.setVisible()
                view.findText(R.id.name).text = d.name
                view.findText(R.id.status).text = listOfNotNull(
                    d.birthday?.let { b -> d.deathday?.let { "$b – $it" } ?: b },
                    d.placeOfBirth
                ).joinToString("\n")
                view.findText(R.id.value).text = d.biography
            }

            /**
             * Each call sets a new layout manager and adapter; an empty list hides the strip.
             */
            fun showImages(paths: List<String>, size: ImageSize, index: Int) {
                val rv = view.find<RecyclerView>(R.id.images)
                rv.setVisibleNotGone(paths.isNotEmpty())
                rv.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
                rv.adapter = ImageAdapter(paths, size)
                rv.scrollToPosition(index)
            }
        }
    }

    /** A row of pictures: posters, backdrops or stills. */
    inner class TmdbRecyclerRow(root: ViewGroup, recs: List<Image>, index: Int, imageSize: ImageSize) : ItemHolder(root) {
        init {
            val list = root.find<RecyclerView>(R.id.list)
            list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // Sorting happens before images without a file path are dropped.
            list.adapter = ImageAdapter(recs.sortedWith(NullLastComparator).mapNotNull { it.filePath }, imageSize)
            list.scrollToPosition(index)
        }
    }

    private inner class ImageAdapter(private val paths: List<String>, private val size: ImageSize) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = paths.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ctx_tmdb_image, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val path = paths[position]
            val iv = holder.itemView.find<ImageView>(R.id.image)
            loadImage(iv, path, size)
            // A picture opens under the file's name; with no configuration it is not clickable.
            iv.setOnClickListener(config?.let { ImageViewClickListener(it, this@ContextPageTmdb, path, file.name) })
        }
    }

    /** The search tab: the query taken from the file name can be edited, and a result chosen. */
    class PageRefine(cp: PageCreateParams, private val owner: ContextPageTmdb) : ContextList(cp) {
        /**
         * Parsed once from the file name; editQuery changes its query text in place, so showResult
         * sends the edited query.
         */
        val query = owner.tmdb.parseSearchParameters(file.escapedName)
        private val queryItem = IconButtonItem(getString(R.string.tmdb_search), query.query, buttonIconRes = R.drawable.ctx_edit) { editQuery() }

        override fun onStart() = launchOnceMain {
            // The query item is always item 0, and every search keeps it.
            addItem(queryItem)
            runSearch()
        }

        private fun editQuery() {
            val ed = EditText(context).apply { setText(query.query) }
            AlertDialog.Builder(pane.browser)
                .setTitle(R.string.tmdb_search)
                .setView(ed)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    query.query = ed.text.toString().trim()
                    queryItem.value = query.query
                    notifyItemChanged(queryItem)
                    runSearch()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        private fun runSearch() {
            // Removing from the end leaves only the query item, so a new search starts adding at
            // index 1.
            while (items.size > 1) removeAt(items.size - 1)
            launch { SearchCoroutine(this@PageRefine, items.size).invokeSuspend(this) }
        }

        suspend fun search() = SearchLoaderCoroutine(owner, this).run()

        fun addDivider(titleRes: Int) {
            addDivider()
            addText(titleRes)
        }

        fun addSeparator() = addDivider()

        fun loadPoster(scope: CoroutineScope, item: IconLabelStatusItem, path: String) {
            // Runs on IO inside the caller's scope, so cancelling that scope stops the load.
            scope.launch(Dispatchers.IO) { LoadPosterCoroutine(owner, this@PageRefine, path, item).run() }
        }

        fun showResult(result: MovieInfoBase) = owner.showResult(result, query)
    }

    companion object {
        /**
         * refineSearch uses this descriptor as the place to insert the search tab after.
         */
        val descriptor = PageDescriptor(R.layout.context_page_tmdb, R.drawable.ctx_tmdb, "TMDB", PageCreateFunction)
    }
}
