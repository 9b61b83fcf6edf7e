/*
 * Holds one series episode read by Gson, with each property bound to its JSON key through
 * @SerializedName.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/**
 * Every field except id is declared nullable.
 */
@NoArg
data class SeriesEpisode(
    @SerializedName("id") val id: String,
    @SerializedName("episode_num") val episodeNum: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("info") val info: Map<String, Any?>?,
    @SerializedName("rating") val rating: String?
)
