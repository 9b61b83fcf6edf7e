package com.galrolin.iptv

import com.google.gson.annotations.SerializedName

/** The server_info part of a line's login answer. */
@NoArg
data class ServerInfo(
    @SerializedName("url") val url: String?,
    @SerializedName("port") val port: String?,
    @SerializedName("server_protocol") val serverProtocol: String?,
)
