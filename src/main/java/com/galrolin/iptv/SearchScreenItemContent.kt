/*
 * Renders the search result row for the movie at a given index. It passes the movie's poster, tmdb
 * value, name and category to SearchResultRow.
 */
package com.galrolin.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SearchScreenItemContent(
    private val items: List<VodStream>,
    private val onOpenMovie: (VodStream) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // The click lambda is remembered with onOpenMovie and the movie as keys, so recomposition
        // reuses it until either one changes.
        SearchResultRow(
            poster = m.poster(),
            tmdb = m.tmdb,
            title = m.name,
            // Movies without a category are labelled as a generic film
            subtitle = m.categoryName.ifBlank { "Film" },
            onClick = remember(onOpenMovie, m) { { onOpenMovie(m) } },
        )
    }
}
