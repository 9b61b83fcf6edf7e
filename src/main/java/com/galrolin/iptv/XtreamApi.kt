/*
 * Declares the GET endpoints that Retrofit turns into suspend calls, all on player_api.php with
 * the action fixed in the path. The username and password go along as query parameters on every
 * call. The category, stream and series-list calls decode a JSON list into the app's models, while
 * series info and the short EPG each take one more id and return a single object.
 */
package com.galrolin.iptv

import retrofit2.http.GET
import retrofit2.http.Query

/** The line's player_api.php (Xtream-Codes), read through Retrofit. */
interface XtreamApi {
    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(@Query("username") user: String, @Query("password") pass: String): List<Category>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(@Query("username") user: String, @Query("password") pass: String): List<LiveStream>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(@Query("username") user: String, @Query("password") pass: String): List<Category>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(@Query("username") user: String, @Query("password") pass: String): List<VodStream>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(@Query("username") user: String, @Query("password") pass: String): List<Category>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(@Query("username") user: String, @Query("password") pass: String): List<SeriesStream>

    /**
     * series_id is sent as its own query parameter next to the fixed action.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") user: String, @Query("password") pass: String, @Query("series_id") seriesId: String,
    ): SeriesInfo

    /**
     * stream_id picks the live channel whose short guide is fetched.
     */
    @GET("player_api.php?action=get_short_epg")
    suspend fun getShortEpg(
        @Query("username") user: String, @Query("password") pass: String, @Query("stream_id") streamId: String,
    ): ShortEpg
}
