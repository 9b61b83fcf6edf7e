package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/**
 * A movie from get_vod_streams; categoryName is set by the view model after loading.
 */
@NoArg
data class VodStream(
    @SerializedName("stream_id") val streamId: String,
    @SerializedName("name") val name: String,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("tmdb") val tmdb: String?,
    @SerializedName("category_id") val categoryId: String?,
) {
    var categoryName: String = ""

    /** Poster URL from the line, null when it gives none. */
    fun poster(): String? = streamIcon?.takeIf { it.isNotBlank() }
}
