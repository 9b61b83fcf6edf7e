/*
 * Describes one season read by Gson, where seasonNumber, name and its episode list may each be
 * null.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

@NoArg
data class SeriesSeason(
    @SerializedName("season_number") val seasonNumber: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("episodes") val episodes: List<SeriesEpisode>?
)
