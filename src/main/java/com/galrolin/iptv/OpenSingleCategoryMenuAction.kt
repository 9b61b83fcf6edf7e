/*
 * Click callback that sets two menu states; unlike GroupSortItem, which turns multi mode on, it
 * clears catMenuMulti.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

/** Gruppenmenü im Einzelmodus für [cat] öffnen. */
internal class OpenSingleCategoryMenuAction(
    private val cat: Category,
    private val catMenuMulti: MutableState<Boolean>,
    private val catMenuFor: MutableState<Category?>,
) : () -> Unit {
    override fun invoke() {
        catMenuMulti.value = false
        catMenuFor.value = cat
    }
}
