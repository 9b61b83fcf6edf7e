package com.galrolin.iptv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SeriesGridItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Resolves the span for the item at position it, passing the scope through unchanged.
     */
    override fun invoke(thisItems: LazyGridItemSpanScope, it: Int): GridItemSpan =
        span(thisItems, items[it])
}
