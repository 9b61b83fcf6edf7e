/*
 * Keeps a per-scope category order and hidden set as comma-joined id strings in a java.util.prefs
 * node. applyTo reads both to filter and sort a category list. move, moveBlock and the hide
 * functions each read the stored string, rebuild it and write it back at once, so nothing is
 * cached between calls.
 */
package com.galrolin.iptv

import java.util.prefs.Preferences

object CategoryPrefs {

    /**
     * The node path joins the result of ProfileStore.scoped with scope, so each distinct pair gets
     * its own "order" and "hidden" keys.
     */
    private fun prefs(scope: String): Preferences =
        Preferences.userRoot().node("com/galrolin/iptv/" + ProfileStore.scoped("vodcat") + "/" + scope)

    /** Ordena/filtra as categorias recebidas segundo a preferência salva. */
    fun applyTo(scope: String, cats: List<Category>): List<Category> {
        val p = prefs(scope)
        val order = p.get("order", "").split(",").filter { it.isNotBlank() }
        val hidden = p.get("hidden", "").split(",").filter { it.isNotBlank() }.toSet()
        val visible = cats.filter { it.id !in hidden }
        if (order.isEmpty()) return visible
        // Saved ids that are hidden or no longer present are skipped, and unsaved ids follow in
        // input order: order "b,a" with visible [a,b,c] gives [b,a,c].
        val ordered = order.mapNotNull { id -> visible.firstOrNull { it.id == id } }
        val rest = visible.filter { it.id !in order }
        return ordered + rest
    }

    fun move(scope: String, catId: String, cats: List<Category>, delta: Int) {
        val p = prefs(scope)
        val saved = p.get("order", "").split(",").filter { it.isNotBlank() }
        // Saved ids still in cats come first, then new ids, so the write drops stale ids from the
        // stored order.
        val list = (saved.filter { id -> cats.any { it.id == id } } +
            cats.map { it.id }.filterNot { it in saved }).toMutableList()
        val idx = list.indexOf(catId)
        if (idx < 0) return
        // Clamping keeps the item in range; moving the first item up leaves it in place and skips
        // the write.
        val newIdx = (idx + delta).coerceIn(0, list.size - 1)
        if (newIdx == idx) return
        list.removeAt(idx)
        list.add(newIdx, catId)
        p.put("order", list.joinToString(","))
    }

    /** Move vários itens juntos (bloco marcado) um passo acima/abaixo, mantendo a ordem relativa. */
    fun moveBlock(scope: String, catIds: List<String>, cats: List<Category>, up: Boolean) {
        if (catIds.isEmpty()) return
        val p = prefs(scope)
        val saved = p.get("order", "").split(",").filter { it.isNotBlank() }
        val list = (saved.filter { id -> cats.any { it.id == id } } +
            cats.map { it.id }.filterNot { it in saved }).toMutableList()
        val sel = catIds.toSet()
        val first = list.indexOfFirst { it in sel }
        val last = list.indexOfLast { it in sel }
        if (first < 0) return
        // A single marked item falls back to move by one step.
        if (first == last) { move(scope, catIds.first(), cats, if (up) -1 else 1); return }
        val adj = if (up) first - 1 else last + 1
        if (adj < 0 || adj >= list.size) return
        val neighbour = list.removeAt(adj)
        // The neighbour jumps over the whole span from first to last: [a,b,c,d] with {b,c} moved
        // up removes a and reinserts it at index 2, giving [b,c,a,d].
        list.add(if (up) last else first, neighbour)
        p.put("order", list.joinToString(","))
    }

    fun hide(scope: String, catId: String) {
        val p = prefs(scope)
        // Using a set means hiding an already hidden id changes nothing.
        val cur = p.get("hidden", "").split(",").filter { it.isNotBlank() }.toMutableSet()
        cur.add(catId)
        p.put("hidden", cur.joinToString(","))
    }

    fun hideMany(scope: String, catIds: List<String>) {
        if (catIds.isEmpty()) return
        val p = prefs(scope)
        val cur = p.get("hidden", "").split(",").filter { it.isNotBlank() }.toMutableSet()
        cur.addAll(catIds)
        p.put("hidden", cur.joinToString(","))
    }

    fun unhideMany(scope: String, catIds: List<String>) {
        if (catIds.isEmpty()) return
        val p = prefs(scope)
        val cur = p.get("hidden", "").split(",").filter { it.isNotBlank() }.toMutableSet()
        cur.removeAll(catIds.toSet())
        p.put("hidden", cur.joinToString(","))
    }

    fun unhideAll(scope: String) {
        prefs(scope).put("hidden", "")
    }

    fun isHidden(scope: String, catId: String): Boolean =
        catId in prefs(scope).get("hidden", "").split(",").filter { it.isNotBlank() }

    /**
     * Each category calls isHidden, which reads and splits the stored string again.
     */
    fun hiddenIds(scope: String, cats: List<Category>): Set<String> =
        cats.filter { isHidden(scope, it.id) }.map { it.id }.toSet()
}
