/*
 * Fetches ratings by the loaded meta's imdbId, passing null without meta.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

internal suspend fun fetchMovieRatings(metaState: MutableState<TmdbMeta.MovieMeta?>): TmdbMeta.Ratings? = TmdbMeta.fetchRatings(metaState.value?.imdbId)
