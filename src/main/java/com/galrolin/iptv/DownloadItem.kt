package com.galrolin.iptv

/** A movie download; status is "running", "paused", "complete" or "error". */
data class DownloadItem(
    val id: String,
    val title: String,
    val url: String,
    val fileName: String,
    val totalBytes: Long,
    val downloadedBytes: Long,
    val status: String,
    val error: String? = null,
)
