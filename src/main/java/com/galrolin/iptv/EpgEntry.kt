package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/**
 * One short-EPG listing. The line sends the title base64-encoded and the times as
 * "yyyy-MM-dd HH:mm:ss"; the view model decodes them before caching.
 */
@NoArg
data class EpgEntry(
    @SerializedName("title") val title: String?,
    @SerializedName("start") val start: String?,
    @SerializedName("end") val end: String?,
)

/** Answer of get_short_epg. */
@NoArg
data class ShortEpg(@SerializedName("epg_listings") val epgListings: List<EpgEntry>?)
