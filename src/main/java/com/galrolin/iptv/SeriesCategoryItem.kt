/*
 * Renders one clickable category row for a lazy list and composes it with the Composer handed in.
 * The class itself is the item-content function: it holds the category list and three MutableState
 * values that other code also reads. A tap writes the category id into selectedCat, so on
 * recomposition the matching row turns bold and accent-coloured and every other row turns normal
 * and textMid. A long press opens nothing itself; it only sets catMenuMulti and catMenuFor.
 */
package com.galrolin.iptv

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SeriesCategoryItem(
    private val items: List<Category>,
    private val selectedCat: MutableState<String?>,
    private val catMenuMulti: MutableState<Boolean>,
    private val catMenuFor: MutableState<Category?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // index is the row position; an index outside items throws.
        val cat = items[index]
        // isSel is read inside the composable, so a change to selectedCat recomposes this row's
        // colour and weight.
        val content: @Composable () -> Unit = {
            val isSel = selectedCat.value == cat.id
            androidx.compose.material3.Text(
                cat.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onLongClick = remember(cat) {
                            {
                                // A long press clears catMenuMulti before storing this category in
                                // catMenuFor.
                                catMenuMulti.value = false
                                catMenuFor.value = cat
                            }
                        },
                        onClick = remember(cat) {
                            {
                                // Tapping the row that is already selected writes the same id
                                // again, so the selection stays as it is.
                                selectedCat.value = cat.id
                            }
                        },
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = if (isSel) accent else textMid,
                fontSize = 14.sp,
                fontWeight = if (isSel)
                    androidx.compose.ui.text.font.FontWeight.Bold
                else androidx.compose.ui.text.font.FontWeight.Normal,
            )
        }
        // Composable lambdas compile to (Composer, Int) functions, so the row
        // is composed with the composer handed to this item.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, 0)
    }
}
