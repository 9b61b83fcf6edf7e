/*
 * Click handler that selects one category by its id and turns off favorites mode.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

class SelectCategory(
    private val cat: Category,
    private val selectedCat: MutableState<String?>,
    private val favMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedCat.value = cat.id
        favMode.value = false
    }
}
