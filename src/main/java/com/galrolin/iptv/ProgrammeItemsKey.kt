/*
 * Maps a list index to the key of the item at that index.
 */
package com.galrolin.iptv

internal class ProgrammeItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
