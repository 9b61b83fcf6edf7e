/*
 * Holds two loosely typed JSON objects as maps, either of which may be null.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

@NoArg
data class VodInfo(
    @SerializedName("info") val info: Map<String, Any?>?,
    @SerializedName("movie_data") val movieData: Map<String, Any?>?
)
