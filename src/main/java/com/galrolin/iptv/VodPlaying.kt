package com.galrolin.iptv


/** Laufende Wiedergabe (Film/Episode). */
data class VodPlaying(
    val title: String, val url: String, val key: String, val streamId: String,
    val poster: String?, val isEpisode: Boolean = false, val next: (() -> Unit)? = null,
    /** Position (ms), ab der direkt gestartet wird. */
    val forceStartPos: Long? = null,
    /** Serien-ID bei Episoden. */
    val seriesId: String? = null,
)
