/*
 * Holds a series response read by Gson: a season list, a free-form info map and episode lists
 * grouped under string keys.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

@NoArg
data class SeriesInfo(
    @SerializedName("seasons") val seasons: List<SeriesSeason>?,
    @SerializedName("info") val info: Map<String, Any?>?,
    @SerializedName("episodes") val episodes: Map<String, List<SeriesEpisode>>?
)
