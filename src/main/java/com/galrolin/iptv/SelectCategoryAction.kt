/*
 * Selects cat as the filter by storing its id; AllCategoryItem resets it to null.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

internal class SelectCategoryAction(
    private val cat: Category,
    private val selectedCat: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedCat.value = cat.id
    }
}
