/*
 * Fetches movie metadata and third-party ratings over HTTPS from the panel proxy and turns the
 * JSON replies into MovieMeta and Ratings values. fetchMovie reads one movie record and expands
 * the relative poster and backdrop paths into full image URLs. posterUrl reuses fetchMovie and
 * keeps only the poster. fetchRatings takes an IMDB id, such as MovieMeta.imdbId. Successful
 * ratings and poster lookups stay in process-wide concurrent maps, while failures yield null and
 * are not stored, so a later call goes to the network again.
 */
package com.galrolin.iptv

import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStreamReader
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection

/**
 * TMDB-Metadaten über den Panel-Proxy (/api/v1/tmdb/movie/{id}).
 */
object TmdbMeta {

    data class MovieMeta(
        val overview:    String?,
        val runtime:     Int?,
        val genres:      List<String>,
        val tagline:     String?,
        val backdrop:    String?,    // volle URL w780
        val poster:      String?,    // volle URL w342
        val voteAverage: Double? = null, // TMDB-Bewertung
        val voteCount:   Int?    = null,
        val imdbId:      String? = null  // "tt…"
    )

    private const val BASE = "https://panel.iptv-app.example/api/v1/tmdb/movie/"
    private const val RATINGS_BASE = "https://panel.iptv-app.example/api/v1/ratings/"

    /**
     * Drittanbieter-Bewertungen, abgefragt über den Panel-Server.
     */
    data class Ratings(
        val imdb:            String?,
        val imdbStimmen:     String?,
        val rottenTomatoes:  String?,
        val metacritic:      String?
    ) {
        /**
         * True when at least one of the three sources has a value; a vote count alone does not
         * count.
         */
        val hatWerte: Boolean
            get() = imdb != null || rottenTomatoes != null || metacritic != null
    }

    // Pro Film genau ein erfolgreicher Lookup pro Lauf.
    private val ratingsCache = ConcurrentHashMap<String, Ratings>()
    // Poster-URL je TMDB-ID.
    private val posterCache = ConcurrentHashMap<String, String>()

    /** tt-IMDB-ID → Bewertungen, oder null. */
    fun fetchRatings(imdbId: String?): Ratings? {
        val id = imdbId?.trim().orEmpty()
        // Rejects null, blank and anything not starting with "tt"; a bare "tt" fails the length
        // check, while "tt0111161" passes.
        if (!id.startsWith("tt") || id.length < 3) return null
        // Only non-null results are ever put into the map, so a hit here never returns a cached
        // null.
        if (ratingsCache.containsKey(id)) return ratingsCache[id]
        // Connection, read and parse exceptions all become null through getOrNull, and the
        // trailing also caches only non-null results.
        return runCatching {
            val conn = (URL(RATINGS_BASE + id).openConnection() as HttpsURLConnection).apply {
                connectTimeout = 6000; readTimeout = 6000
            }
            // A non-200 status ends the block with null instead of throwing.
            if (conn.responseCode != 200) return@runCatching null
            val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            Ratings(
                imdb           = o.ratingWert("imdb"),
                imdbStimmen    = o.ratingWert("imdb_stimmen"),
                rottenTomatoes = o.ratingWert("rotten_tomatoes"),
                // Ersatzweise den reinen Metascore als "x/100".
                metacritic     = o.ratingWert("metacritic") ?: o.ratingWert("metascore")?.let { "$it/100" },
            )
        }.getOrNull().also { if (it != null) ratingsCache[id] = it }
    }

    /** Vollständige Film-Metadaten oder null (kein Netz/Treffer). */
    fun fetchMovie(tmdbId: String): MovieMeta? = runCatching {
        val conn = (URL(BASE + tmdbId.trim()).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 6000; readTimeout = 6000
        }
        if (conn.responseCode != 200) return@runCatching null
        val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        val genres = mutableListOf<String>()
        val ga = o.optJSONArray("genres") ?: JSONArray()
        // optString gives "" for a genre without a name, so such an entry adds an empty string to
        // the list.
        for (i in 0 until ga.length()) genres += ga.getJSONObject(i).optString("name")
        // Blank strings become null. Image paths are appended to fixed-size TMDB image bases, so
        // "/abc.jpg" becomes a w342 poster URL. A NaN from optDouble becomes null.
        MovieMeta(
            overview    = o.optString("overview").ifBlank { null },
            runtime     = if (o.has("runtime") && !o.isNull("runtime")) o.getInt("runtime") else null,
            genres      = genres,
            tagline     = o.optString("tagline").ifBlank { null },
            backdrop    = o.optString("backdrop_path").ifBlank { null }
                ?.let { "https://image.tmdb.org/t/p/w780$it" },
            poster      = o.optString("poster_path").ifBlank { null }
                ?.let { "https://image.tmdb.org/t/p/w342$it" },
            voteAverage = if (o.has("vote_average") && !o.isNull("vote_average"))
                o.optDouble("vote_average").takeIf { !it.isNaN() } else null,
            voteCount   = if (o.has("vote_count") && !o.isNull("vote_count"))
                o.optInt("vote_count") else null,
            imdbId      = o.optString("imdb_id").ifBlank { null },
        )
    }.getOrNull()

    /** Nur das Poster je TMDB-ID (gecacht). */
    fun posterUrl(tmdbId: String): String? {
        // The trimmed id is both the cache key and the value passed to fetchMovie.
        val id = tmdbId.trim()
        if (id.isBlank()) return null
        // A cache hit skips the network. A movie without a poster is never cached, so it is
        // fetched again on each call.
        posterCache[id]?.let { return it }
        val p = fetchMovie(id)?.poster ?: return null
        posterCache[id] = p
        return p
    }

    // Feld-Wert aus der Antwort: leere Strings und Platzhalter wie "N/A" zählen als fehlend.
    private fun JSONObject.ratingWert(name: String): String? =
        optString(name).takeIf { it.isNotBlank() && it != "null" && it != "N/A" }
}
