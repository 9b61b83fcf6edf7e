/*
 * Click handler that opens the category menu for one category in single mode, clearing
 * multi-select first.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

class OpenSingleCategoryMenu(
    private val cat: Category,
    private val catMenuMulti: MutableState<Boolean>,
    private val catMenuFor: MutableState<Category?>,
) : () -> Unit {
    override fun invoke() {
        catMenuMulti.value = false
        catMenuFor.value = cat
    }
}
