/*
 * Click action that selects a category by writing its id into selectedCat.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

private class CategorySelect(
    private val cat: Category,
    private val selectedCat: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedCat.value = cat.id
    }
}
