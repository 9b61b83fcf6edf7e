/*
 * Renders one category row of a lazy list by index, highlighting it when it is the selected
 * category and favorites mode is off. Click and long-click handlers are objects built from the
 * shared MutableState holders, so taps write through to state the parent owns.
 */
package com.galrolin.iptv

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class CategoryItem(
    private val items: List<Category>,
    private val selectedCat: MutableState<String?>,
    private val favMode: MutableState<Boolean>,
    private val catMenuMulti: MutableState<Boolean>,
    private val catMenuFor: MutableState<Category?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index]
        val name = cat.name
        // A matching id still renders unselected while favMode is true.
        val selected = selectedCat.value == cat.id && !favMode.value
        val color = if (selected) accent else textMid
        val weight = if (selected) FontWeight.Bold else FontWeight.Normal
        // remember keyed on cat keeps the same handler instance across recompositions until the
        // category changes.
        val onLongClick = remember(cat) { OpenSingleCategoryMenu(cat, catMenuMulti, catMenuFor) }
        val onClick = remember(cat) { SelectCategory(cat, selectedCat, favMode) }
        Text(name, color = color, fontSize = 14.sp, fontWeight = weight, modifier = Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(16.dp, 8.dp))
    }
}
