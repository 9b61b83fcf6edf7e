/*
 * Carries an account's credentials and status fields, read by Gson from the annotated JSON keys.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/**
 * Only username and password are declared non-nullable; the other fields may be null.
 */
@NoArg
data class UserInfo(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("status") val status: String?,
    @SerializedName("exp_date") val expDate: String?,
    @SerializedName("max_connections") val maxConnections: String?,
    @SerializedName("active_cons") val activeCons: String?
)
