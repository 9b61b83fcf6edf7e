package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/**
 * A live channel from get_live_streams. categoryName, providerIndex and directUrl are not in the
 * JSON: the view model sets them after loading (demo channels carry a direct URL).
 */
@NoArg
data class LiveStream(
    @SerializedName("num") val num: Int?,
    @SerializedName("name") val name: String,
    @SerializedName("stream_type") val streamType: String?,
    @SerializedName("stream_id") val streamId: String,
    @SerializedName("stream_icon") val logoUrl: String?,
    @SerializedName("epg_channel_id") val epgChannelId: String?,
    @SerializedName("added") val added: String?,
    @SerializedName("category_id") var categoryId: String,
    @SerializedName("tv_archive") val tvArchive: Int? = null,
    @SerializedName("tv_archive_duration") val tvArchiveDuration: Int? = null,
) {
    var categoryName: String = ""
    var providerIndex: Int = 0
    var directUrl: String? = null

    /** Catch-up: the provider keeps an archive of this channel. */
    fun hasArchive(): Boolean = tvArchive == 1

    /** tv_archive_duration is given in days. */
    fun archiveHours(): Int = (tvArchiveDuration ?: 0) * 24
}
