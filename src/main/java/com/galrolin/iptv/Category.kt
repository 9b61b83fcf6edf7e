/*
 * Category record read by Gson, which maps the JSON keys category_id, category_name and parent_id
 * onto its fields.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

@NoArg
data class Category(
    @SerializedName("category_id") val id: String,
    @SerializedName("category_name") val name: String,
    @SerializedName("parent_id") val parentId: String? = null
)
