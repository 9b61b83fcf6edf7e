/*
 * Gson-mapped pair of the user_info and server_info JSON objects.
 */
package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

@NoArg
data class PanelAuth(
    @SerializedName("user_info") val userInfo: UserInfo,
    @SerializedName("server_info") val serverInfo: ServerInfo
)
