package com.galrolin.iptv

// ── Movie card (TMDB) ──
// Looks up the movie metadata and hands it to the callback.

fun fetchTmdbMovie(id: String, onResult: (TmdbMeta.MovieMeta?) -> Unit) = onResult(TmdbMeta.fetchMovie(id))
