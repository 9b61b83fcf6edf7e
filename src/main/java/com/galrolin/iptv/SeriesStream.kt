package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/**
 * A series from get_series; categoryName is set by the view model after loading.
 */
@NoArg
data class SeriesStream(
    @SerializedName("series_id") val seriesId: String,
    @SerializedName("name") val name: String,
    @SerializedName("cover") val cover: String?,
    @SerializedName("category_id") val categoryId: String?,
) {
    var categoryName: String = ""
}
