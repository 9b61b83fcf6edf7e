package com.galrolin.iptv

/** Watchlist entry: kind "movie" or "series", the line's id, and what the list shows. */
data class WatchItem(val kind: String, val id: String, val title: String, val poster: String?)
