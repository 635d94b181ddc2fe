/*
 * Looks up movie and TV episode metadata from The Movie Database web API and wraps the JSON
 * replies in typed views built on JsonBacked. findBestMatch turns a list entry's file name into
 * SearchParameters, searches, and caches the chosen id per entry in SettingsDb so that later calls
 * can skip the network. getDetails then fetches full details for that Match, merging a localized
 * reply with one that carries images, videos and credits. Every request except the configuration
 * load goes through fetchJson, which turns HTTP failures into IOException and waits out rate
 * limits. loadConfiguration caches the image configuration that ImageConfig needs to build image
 * URLs.
 */
package com.elnerel.Xplorf.tmdb

import android.net.Uri
import androidx.core.content.contentValuesOf
import com.selrevan.util.messageOrClassName
import com.selrevan.util.readAsString
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.SettingsDb
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.utils.JsonBacked
import com.elnerel.Xplorf.utils.JsonBacked.DoubleProperty
import com.elnerel.Xplorf.utils.JsonBacked.IntProperty
import com.elnerel.Xplorf.utils.JsonBacked.ListProperty
import com.elnerel.Xplorf.utils.JsonBacked.LongProperty
import com.elnerel.Xplorf.utils.JsonBacked.ObjectProperty
import com.elnerel.Xplorf.utils.JsonBacked.StringProperty
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * language is sent with new searches and stored with each cached search, so changing it makes
 * older cached rows stale in findBestMatch.
 */
class TmdbApi(var language: String) {
    /**
     * Stays null until loadConfiguration succeeds; only that method assigns it.
     */
    var configuration: ImageConfig? = null
        private set

    class SearchResults(val seasonEpisode: SeasonEpisode?, js: JSONObject) : JsonBacked(js) {
        val results: List<MovieInfoBase> by ListProperty("results") {
            // The element type follows the search kind: a tv search, made when an episode was
            // parsed, wraps each hit as TvEpisodeInfo, and findBestMatch reads only the shared id
            // from it.
            if (seasonEpisode == null) MovieInfo(it) else TvEpisodeInfo(it)
        }
    }

    /**
     * Returns the parsed body of a 200 reply; every other outcome ends in an IOException, so
     * callers handle a single exception type.
     */
    private fun fetchJson(url: String, retry: Int = 0): JSONObject = with(URL(url).openConnection() as HttpURLConnection) {
        try {
            when (responseCode) {
                200 -> inputStream.readAsString().let { JSONObject(it) }
                404 -> throw IOException("Page not found")
                429 -> {
                    // rate limited: wait for the time the server asks, then try again
                    if (retry != 0) App.warn("Retry failed")
                    // retry counts earlier rate-limited attempts, so this allows at most five
                    // waits, six requests in all, before giving up.
                    if (retry != 5) {
                        val ra = getHeaderField("Retry-after") ?: throw IOException("Expecting Retry-after")
                        App.log("TMDB retrying after: $ra")
                        // Waits the server's number of seconds plus a quarter second, e.g. "2"
                        // gives 2250 ms; the current thread blocks, so this must not run on the UI
                        // thread.
                        Thread.sleep((ra.toInt() * 1000 + 250).toLong())
                        return fetchJson(url, retry + 1)
                    } else throw IOException("Too many retries")
                }
                else -> throw IOException("Invalid HTTP code: $responseCode")
            }
        } catch (e: IOException) {
            // IOExceptions pass through unchanged, while anything else, such as a non-numeric
            // Retry-after or a JSON parse error, is wrapped as an IOException.
            throw e
        } catch (e: Exception) {
            throw IOException(e.messageOrClassName)
        }
    }

    @Throws(IOException::class)
    fun getDetails(match: Match): MovieInfoBase {
        // A non-null episode selects the TV episode endpoint and TvEpisodeInfo throughout; a null
        // one selects the movie endpoint and MovieInfo.
        val se = match.episode
        val url = buildString {
            append(API_BASE)
            if (se == null) append("/movie/${match.id}")
            else append("/tv/${match.id}/season/${se.season}/episode/${se.episode}")
            append("?api_key=$API_KEY")
        }

        fun doFetch(): MovieInfoBase {
            // findBestMatch fills the Match's title with the search language, so it is used here
            // as the language parameter.
            val language = match.title
            val js = fetchJson(if (language != null) "$url&language=$language" else url)
            return if (se == null) MovieInfo(js) else TvEpisodeInfo(js)
        }

        // The first reply is localized and becomes the result; the second omits the language and
        // only supplies images, videos, credits and a fallback overview through updateFrom.
        val result = doFetch()

        val appendedUrl = "$url&append_to_response=images,videos,credits"
        val js = fetchJson(appendedUrl)
        val detailsAppended = if (se == null) MovieInfo(js) else TvEpisodeInfo(js)
        // Both objects come from the same branch, so the subclass casts inside updateFrom hold.
        result.updateFrom(detailsAppended)

        // Failures fetching the parent show are only printed; the episode result is still returned
        // without tvShow.
        if (se != null) try {
            val tvShow = TvInfo(fetchJson(
                "$API_BASE/tv/${match.id}?api_key=$API_KEY&append_to_response=images,videos,credits"
            ))
            (result as TvEpisodeInfo).tvShow = tvShow

            // Merges episode and show credits; distinct() relies on CastMember equality by id, so
            // a person in both lists appears once, taking the episode entry.
            result.credits?.let { credist ->
                tvShow.credits?.let { tvCredits ->
                    credist.cast = (credist.cast + tvCredits.cast).distinct()
                    credist.crew = (credist.crew + tvCredits.crew).distinct()
                }
            }

            result.videos?.let { videos ->
                tvShow.videos?.let { tvVideos ->
                    if (tvVideos.results.isNotEmpty())
                        // Video equality uses key and site, so the same video listed for the
                        // episode and the show is kept once.
                        videos.results = (videos.results + tvVideos.results).distinct()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }


    /**
     * Unlike getDetails, this sends no language parameter, and the extra images part fills
     * PersonDetails.images.
     */
    fun getPersonDetails(personId: Int): PersonDetails {
        val js = fetchJson("$API_BASE/person/$personId?api_key=$API_KEY&append_to_response=images")
        return PersonDetails(js)
    }


    class PersonDetails(js: JSONObject) : CastMember(js) {
        class Images(js: JSONObject) : JsonBacked(js) {
            val profiles: List<Image> by ListProperty("profiles", ::Image)
        }
        val images: Images? by ObjectProperty("images", ::Images)
        val biography: String? by StringProperty("biography")
        val birthday: String? by StringProperty("birthday")
        val placeOfBirth: String? by StringProperty("place_of_birth")
        val deathday: String? by StringProperty("deathday")
        val homepage: String? by StringProperty("homepage")
    }

    /**
     * Returns null when the name has no S..E.. marker or a captured part is not a number; "Show
     * S01E02" gives season 1, episode 2.
     */
    private fun parseEpisode(name: String): SeasonEpisode? {
        var result: SeasonEpisode? = null
        val m = RE_SE.find(name)
        if (m != null) {
            val groups = m.groupValues
            if (groups.size == 3) try {
                result = SeasonEpisode(groups[1].toInt(), groups[2].toInt())
            } catch (_: NumberFormatException) {
            }
        }
        return result
    }

    private fun parseYear(name: String): Int? {
        val m = RE_YEAR.find(name)
        if (m != null) {
            val groups = m.groupValues
            // Takes the first match, e.g. "Film.1999.2010" gives 1999.
            if (groups.size > 1) try {
                return groups[1].toInt()
            } catch (_: NumberFormatException) {
                return null
            }
        }

        return null
    }

    fun parseSearchParameters(fileName: String): SearchParameters {
        val year = parseYear(fileName)
        val episode = parseEpisode(fileName)

        // RE_CLEAN_NAME blanks years, episode markers, every non-word character and common format
        // tokens in one pass; "Some_Movie.2010.1080p.mkv" becomes "Some Movie" after trimming.
        val name = fileName
            .replace('_', ' ')
            .replace(RE_CLEAN_NAME, " ")
            .trim()

        return SearchParameters(name, year, language, episode)
    }

    class SearchParameters(
        var query: String,
        var year: Int?,
        var language: String?,
        var tvEpisodeInfo: SeasonEpisode?
    ) {

        /** Shortens the query to its first words without short words and numbers; returns true if anything changed. */
        fun normalizeQuery(clearYear: Boolean = false): Boolean {
            // Words of one or two characters and digit runs become spaces, spaces collapse, and
            // only three words are kept. "Fabuleux Destin d Amelie Poulain" gives "Fabuleux Destin
            // Amelie", with the trailing separator that joinToString adds on truncation removed by
            // trimEnd.
            val newQuery = query
                .replace(RE_SMALL_WORD, " ")
                .trim()
                .replace(RE_SHORT_WORD, " ")
                .replace(RE_MULTIPLE_SPACES, " ")
                .split(" ")
                .joinToString(" ", limit = 3, truncated = "")
                .trimEnd()


            // Refuses a change that would empty the query and leaves both query and year
            // untouched.
            if (newQuery.isEmpty()) return false


            // Reports a change also when only the year is dropped, so findBestMatch retries even
            // if the text stayed the same.
            if (newQuery != query || clearYear && year != null) {
                query = newQuery
                if (clearYear) year = null
                return true
            }

            return false
        }


        override fun toString(): String {
            return "SearchParameters(query=$query, year=$year, language=$language, tvEpisodeInfo=$tvEpisodeInfo)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SearchParameters) return false

            if (query != other.query) return false
            if (year != other.year) return false
            if (language != other.language) return false
            if (tvEpisodeInfo != other.tvEpisodeInfo) return false

            return true
        }

        /**
         * Uses the same four fields as equals, so equal parameters hash alike.
         */
        override fun hashCode(): Int {
            var result = query.hashCode()
            result = 31 * result + (year?.hashCode() ?: 0)
            result = 31 * result + (language?.hashCode() ?: 0)
            result = 31 * result + (tvEpisodeInfo?.hashCode() ?: 0)
            return result
        }
    }

    fun search(params: SearchParameters): List<MovieInfoBase> {
        val episode = params.tvEpisodeInfo
        val url = buildString {
            // Movie searches also send the year; tv searches never do, because the year belongs to
            // the episode, not the show.
            append("$API_BASE/search/${if (episode == null) "movie" else "tv"}?api_key=$API_KEY")
            append("&query=${Uri.encode(params.query)}")
            params.language?.let { lang ->
                append("&language=$lang")
            }

            if (episode == null) params.year?.let { year ->
                append("&year=$year")
            }
        }

        val js = fetchJson(url)
        val results = SearchResults(episode, js)
        return results.results
    }

    /**
     * Synchronized on this, so concurrent callers trigger at most one load; after a failure
     * configuration stays null and the next call tries again.
     */
    fun loadConfiguration(): ImageConfig? = synchronized(this) {
        if (configuration == null) {
            try {
                val urlFmt = "$API_BASE/configuration?api_key=$API_KEY"
                val conn = URL(urlFmt).openConnection() as HttpURLConnection
                // The response code is not checked here, so errors surface as an exception from
                // the stream or the JSON parse and are only printed.
                val js = conn.inputStream.readAsString().let { JSONObject(it) }
                configuration = ImageConfig(js)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        configuration
    }

    enum class ImageSize(val sizeCode: String) {
        POSTER_SIZE_MICRO("w92"),
        POSTER_SIZE_MINI("w154"),
        POSTER_SIZE_SMALL("w342"),
        POSTER_SIZE_BIG("w780"),

        PROFILE_SIZE_SMALL("w185"),
        PROFILE_SIZE_BIG("h632"),

        BACKDROP_SIZE_SMALL("w300"),
        BACKDROP_SIZE_BIG("w1280"),

        ORIGINAL_SIZE("original")
    }

    class ImageConfig(private val json: JSONObject) {
        /**
         * Concatenates base URL, size code and path, e.g. base + "w342" + "/abc.jpg";
         * getJSONObject and getString throw if the configuration lacks these keys.
         */
        fun buildImageUrl(subPath: String, size: ImageSize): String {
            val images = json.getJSONObject("images")
            return images.getString("base_url") + size.sizeCode + subPath
        }
    }

    /**
     * title carries the search language, not a display title.
     */
    class Match(val id: Long, val title: String?, val episode: SeasonEpisode?)

    fun findBestMatch(app: App, src: ListEntry): Match? {
        val now = System.currentTimeMillis()

        /**
         * The cache row is keyed by src.minHeight.
         */
        val fp = src.minHeight
        var needSearch = true
        var id = 0L
        var ts: SeasonEpisode? = null
        var savedLang: String? = language
        /**
         * A row found here sets id and ts even when it is later judged stale, and a fresh search
         * overwrites them only when it returns results.
         */
        app.settingsDb.queryTmdbMeta(fp, COLS) {
            val st = getLong(INX_LAST_SEARCH)
            id = getLong(INX_TMDB_ID)
            val tv = getInt(INX_TV_INFO)
            // Zero means no episode; other values are decoded by the SeasonEpisode(Int)
            // constructor.
            if (tv != 0) ts = SeasonEpisode(tv)

            val searchLang = getString(INX_SEARCH_LANGUAGE)
            // A row with search time 0 is always reused. Otherwise it is reused only when it was
            // searched in the same language and is younger than MAX_AGE_MILLIS.
            if (st == 0L || searchLang == savedLang &&
                now < st + SettingsDb.MAX_AGE_MILLIS
            ) {
                // The reused row's language, which may differ from language when its search time
                // is 0, is what the returned Match carries.
                savedLang = searchLang
                needSearch = false
            }
        }

        if (needSearch) {
            val fn = src.escapedName
            try {
                val params = parseSearchParameters(fn)

                // A name that cleans down to nothing is neither searched nor cached, so it is
                // parsed again on every call.
                if (params.query.isNotEmpty()) {
                    var list = search(params)
                    // On an empty result the query is shortened and the year dropped for one more
                    // attempt; without a change no second request is made.
                    if (list.isEmpty() && params.normalizeQuery(true)) {
                        list = search(params)
                    }

                    if (list.isNotEmpty()) {
                        id = list.first().id
                        ts = params.tvEpisodeInfo
                    }

                    // The row is saved even when nothing was found, storing tmdb_id 0, so a failed
                    // search is reused like a hit and yields null until it ages out.
                    app.settingsDb.saveTmdbMeta(
                        fp, contentValuesOf(
                            "search_language" to savedLang,
                            "search_time" to now,
                            "tv_show_info" to params.tvEpisodeInfo?.encode(),
                            "tmdb_id" to id
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * id 0 stands for no match, whether cached or just searched.
         */
        return if (id == 0L) null else Match(id, savedLang, ts)
    }

    companion object {
        private const val API_BASE = "https://api.themoviedb.org/3"
        private const val API_KEY = "YOUR_TMDB_API_KEY"

        /**
         * Captures the characters after S and E; parseEpisode converts them with toInt.
         */
        private val RE_SE = Regex("S(\\d.) ?E(\\d.)", RegexOption.IGNORE_CASE)
        private val RE_YEAR = Regex("((19|20)\\d{2})")


        private val RE_CLEAN_NAME = Regex(
            "((19|20)\\d{2})|S(\\d.) ?E(\\d.)|[\\W]|\\b(mp3|aac|h264|avi|mp4|mpeg4|mkv|x264|dvdrip|bdrip|brrip|hdrip|xvid|ac3|bluray|hdf|dvd|hdtv|\\d+p)\\b",
            RegexOption.IGNORE_CASE
        )
        /**
         * Also removes digit runs of any length, unlike RE_SHORT_WORD, which normalizeQuery
         * applies after trimming.
         */
        private val RE_SMALL_WORD = Regex("\\b\\S{1,2}\\b|\\d+")
        private val RE_SHORT_WORD = Regex("\\b\\S{1,2}\\b")
        private val RE_MULTIPLE_SPACES = Regex("  +")

        /**
         * The INX_ constants index this array, so reordering it requires updating them.
         */
        private val COLS = arrayOf("search_language", "search_time", "tmdb_id", "tv_show_info", "_id")
        private const val INX_SEARCH_LANGUAGE = 0
        private const val INX_LAST_SEARCH = 1
        private const val INX_TMDB_ID = 2
        private const val INX_TV_INFO = 3
    }

    open class CastMember(js: JSONObject) : JsonBacked(js), HasPath {
        val id: Int by IntProperty("id", 0, false)
        val name: String? by StringProperty("name")
        private val profilePath: String? by StringProperty("profile_path")
        val character: String? by StringProperty("character")
        val job: String? by StringProperty("job")
        override val path: String? get() = profilePath

        /**
         * Equality and hash use only id, which the credit merge in getDetails relies on for
         * distinct().
         */
        override fun equals(other: Any?): Boolean {
            return if (other is CastMember) id == other.id else false
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }
    }

    class Video(js: JSONObject) : JsonBacked(js), HasPath {
        private var id: String? = null
        val key: String? by StringProperty("key")
        val name: String? by StringProperty("name")
        val site: String? by StringProperty("site")

        override val path: String? get() = id

        override fun equals(other: Any?): Boolean {
            return if (other is Video) other.key == key && other.site == site else false
        }

        /**
         * Hashes only key while equals also checks site; records equal by key and site always hash
         * alike.
         */
        override fun hashCode(): Int {
            return key?.hashCode() ?: 0
        }
    }

    /**
     * Gives cast members, videos and images one way to expose a path.
     */
    interface HasPath { val path: String? }

    class Image(js: JSONObject) : JsonBacked(js), HasPath {
        val aspectRatio: Double by DoubleProperty("aspect_ratio")
        val filePath: String? by StringProperty("file_path")
        override val path: String? get() = filePath
    }

    class BackdropsAndPosters(js: JSONObject) : JsonBacked(js) {
        val backdrops: List<Image> by ListProperty("backdrops", ::Image)
        val posters: List<Image> by ListProperty("posters", ::Image)
    }

    abstract class MovieInfoBase(js: JSONObject) : JsonBacked(js) {
        val id: Long by LongProperty("id")
        var overview: String? by StringProperty("overview")

        /**
         * Each subclass maps name and date to its own JSON keys; year takes the first four
         * characters of date only when a dash follows them, so "2010-07-16" gives "2010" while
         * "2010" alone gives null.
         */
        abstract val name: String?

        abstract val date: String?

        val year: String? get() = date?.takeIf { it.length > 4 && it[4] == '-' }?.substring(0, 4)
        val voteAverage: Double by DoubleProperty("vote_average")
        val voteCount: Int by IntProperty("vote_count", 0, false)
        val posterPath: String? by StringProperty("poster_path")
        val backdropPath: String? by StringProperty("backdrop_path")
        class Genre(js: JSONObject) : JsonBacked(js) {
            val name: String? by StringProperty("name")
        }
        val genres: List<Genre> by ListProperty("genres", ::Genre)
        val homepage: String? by StringProperty("homepage")
        class Videos(js: JSONObject) : JsonBacked(js) {
            var results: List<Video> by ListProperty("results", ::Video)
        }
        var videos: Videos? by ObjectProperty("videos", ::Videos)
        class Credits(js: JSONObject) : JsonBacked(js) {
            var cast: List<CastMember> by ListProperty("cast", ::CastMember)
            var crew: List<CastMember> by ListProperty("crew", ::CastMember)
            val guestStars: List<CastMember> by ListProperty("guest_stars", ::CastMember)
        }
        var credits: Credits? by ObjectProperty("credits", ::Credits)

        /**
         * Copies videos and credits unconditionally but keeps a non-empty local overview;
         * subclasses also copy images.
         */
        open fun updateFrom(v: MovieInfoBase) {
            videos = v.videos
            credits = v.credits
            if (overview.isNullOrEmpty()) overview = v.overview
        }
    }

    class MovieInfo(js: JSONObject) : MovieInfoBase(js) {
        override val name: String? by StringProperty("title")
        val originalName: String? by StringProperty("original_title")
        override val date: String? by StringProperty("release_date")
        val runtime: Int by IntProperty("runtime", 0, false)
        var images: BackdropsAndPosters? by ObjectProperty("images", ::BackdropsAndPosters)

        override fun updateFrom(v: MovieInfoBase) {
            super.updateFrom(v)
            // The cast requires v to be a MovieInfo, which getDetails guarantees.
            images = (v as MovieInfo).images
        }
    }

    class TvInfo(js: JSONObject) : MovieInfoBase(js) {
        override val name: String? by StringProperty("name")
        val originalName: String? by StringProperty("original_name")
        override val date: String? by StringProperty("first_air_date")
        val images: BackdropsAndPosters? by ObjectProperty("images", ::BackdropsAndPosters)
    }

    class TvEpisodeInfo(js: JSONObject) : MovieInfoBase(js) {
        override val name: String? by StringProperty("name")
        override val date: String? by StringProperty("air_date")
        val season: Int by IntProperty("season_number", 0, false)
        val episode: Int by IntProperty("episode_number", 0, false)
        var tvShow: TvInfo? = null

        class Images(js: JSONObject) : JsonBacked(js) {
            val stills: List<Image> by ListProperty("stills", ::Image)
        }
        var images: Images? by ObjectProperty("images", ::Images)

        override fun updateFrom(v: MovieInfoBase) {
            super.updateFrom(v)
            // The cast requires v to be a TvEpisodeInfo, which getDetails guarantees.
            images = (v as TvEpisodeInfo).images
        }
    }

    class SeasonEpisode(val season: Int, val episode: Int) {
        /**
         * Decodes the value from encode(): season from the high 16 bits, episode from the low 16.
         */
        constructor(encoded: Int): this(encoded ushr 16, encoded and 0xffff)

        // season in the high 16 bits, episode in the low 16 bits
        fun encode(): Int = (season shl 16) or (episode)

        companion object {
            private val REG_EXP = Regex.fromLiteral("S(\\d.)E(\\d.)")
        }

        /**
         * Pads to two digits with Locale.US, e.g. season 2 episode 5 gives "S02E05"; encode() of
         * the same values gives 131077.
         */
        override fun toString(): String = String.format(Locale.US, "S%02dE%02d", season, episode)
    }
}
