/*
 * Click action that opens the category menu for one category, switching off multi mode before
 * setting the target.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

private class CategoryMenuPick(
    private val cat: Category,
    private val catMenuMulti: MutableState<Boolean>,
    private val catMenuFor: MutableState<Category?>,
) : () -> Unit {
    override fun invoke() {
        catMenuMulti.value = false
        catMenuFor.value = cat
    }
}
