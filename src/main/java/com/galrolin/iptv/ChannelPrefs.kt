package com.galrolin.iptv

import java.util.prefs.Preferences

/** Per-profile channel list preferences: hide channels, lock, order, sort mode. */
object ChannelPrefs {

    private fun prefs(): Preferences =
        Preferences.userRoot().node("com/galrolin/iptv/${ProfileStore.scoped("chan")}")

    // sort_mode: "num" | "name" | "manual"
    fun sortMode(): String = prefs().get("sort_mode", "num") ?: "num"
    fun setSortMode(mode: String) = prefs().put("sort_mode", mode)

    // ---- hidden ----
    fun isHidden(streamId: String): Boolean = streamId in hiddenSet()
    /**
     * Ids are stored comma-joined, so an id containing a comma reads back as two.
     */
    fun hide(streamId: String) { val s = hiddenSet().toMutableSet(); s.add(streamId); saveHidden(s) }
    fun unhide(streamId: String) { val s = hiddenSet().toMutableSet(); s.remove(streamId); saveHidden(s) }
    fun unhideAll() = saveHidden(emptySet())
    private fun hiddenSet(): Set<String> =
        prefs().get("hidden", "")!!.split(",").filter { it.isNotBlank() }.toSet()
    private fun saveHidden(s: Set<String>) = prefs().put("hidden", s.joinToString(","))

    // ---- locked ----
    fun isLocked(streamId: String): Boolean = streamId in lockedSet()
    fun setLocked(streamId: String, locked: Boolean) {
        val s = lockedSet().toMutableSet()
        if (locked) s.add(streamId) else s.remove(streamId)
        prefs().put("locked", s.joinToString(","))
    }
    private fun lockedSet(): Set<String> =
        prefs().get("locked", "")!!.split(",").filter { it.isNotBlank() }.toSet()

    /** Visible channels, hidden removed, ordered by the current sort mode. */
    fun apply(list: List<LiveStream>): List<LiveStream> {
        val visible = list.filter { !isHidden(it.streamId) }
        return when (sortMode()) {
            "name" -> visible.sortedBy { it.name.lowercase() }
            "manual" -> {
                val order = orderIds()
                // Saved entries are "line:id" (plain ids in older orders); each takes the first
                // channel it names that is not yet placed, so channels of two lines sharing an id
                // are each listed once. Entries now hidden or absent are skipped. Channels with no
                // saved position follow, by number with null as 0.
                val left = visible.toMutableList()
                val inOrder = order.mapNotNull { e -> left.indexOfFirst { it.named(e) }.takeIf { it >= 0 }?.let { left.removeAt(it) } }
                val rest = left.sortedBy { it.num ?: 0 }
                inOrder + rest
            }
            else -> visible.sortedBy { it.num ?: 0 }
        }
    }

    /** Move a channel up (delta<0) or down (delta>0) within the given channels and switch to manual mode. */
    fun move(channels: List<LiveStream>, channel: LiveStream, delta: Int) {
        // Starts from the order currently shown, so the first move out of "num" or "name" mode
        // saves that order as the manual one. These channels take the saved places of their own
        // entries; other channels keep theirs, and channels not yet saved are appended.
        val current = apply(channels).toMutableList()
        val idx = current.indexOfFirst { it === channel }
        if (idx < 0) return
        // Clamped to the list ends, so a channel at index 3 of 5 moved by +4 lands at 4, and one
        // already at 0 moved up is a no-op.
        val target = (idx + delta).coerceIn(0, current.size - 1)
        if (target == idx) return
        val item = current.removeAt(idx)
        current.add(target, item)
        val unplaced = current.toMutableList()
        val next = current.map { "${it.providerIndex}:${it.streamId}" }.iterator()
        val merged = orderIds().map { e ->
            val i = unplaced.indexOfFirst { it.named(e) }
            if (i < 0) e else { unplaced.removeAt(i); next.next() }
        } + next.asSequence()
        prefs().put("order", merged.joinToString(","))
        setSortMode("manual")
    }

    private fun LiveStream.named(entry: String) = entry == "$providerIndex:$streamId" || entry == streamId

    private fun orderIds(): List<String> =
        prefs().get("order", "")!!.split(",").filter { it.isNotBlank() }
}
