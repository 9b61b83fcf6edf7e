package com.galrolin.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mehrsprachigkeit: deutsche Worte sind der Schlüssel/Fallback, die
 * Tabellen liegen unter `/i18n/<code>.json`. Fehlt ein Wort, erscheint
 * das Deutsche.
 */
object I18n {

    private const val INDEX_PFAD = "/i18n/index.json"

    data class Sprache(
        val code: String,
        val label: String,
        val rtl: Boolean = false,
        val tabelle: Map<String, String>,
    )

    /** Alle Sprachen (Quelle: i18n/index.json). */
    val alle: List<Sprache> by lazy { indexLaden() }

    /** Die aktuelle Sprache. */
    var sprache = Sprache("de", "Deutsch", false, emptyMap())
        private set

    /** Steigt bei jedem Sprachwechsel; eine Compose-Lesestelle reicht,
     *  um das Fenster neu zu zeichnen. */
    var version by mutableStateOf(0)
        private set

    /**
     * A read error counts the same as a missing resource.
     */
    private fun text(pfad: String): String? = try {
        I18n::class.java.getResourceAsStream(pfad)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
    } catch (_: Throwable) { null }

    private fun indexLaden(): List<Sprache> {
        // Without an index only German exists, with an empty table.
        val s = text(INDEX_PFAD) ?: return listOf(Sprache("de", "Deutsch", false, emptyMap()))
        val liste = mutableListOf<Sprache>()
        try {
            val arr = JSONArray(s)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Codes are lowercased, so table file names and the stored setting both use the
                // lowercase form.
                val code = o.optString("code").lowercase()
                if (code.isBlank()) continue
                liste += Sprache(
                    code = code,
                    label = o.optString("label", code),
                    rtl = o.optBoolean("rtl", false),
                    tabelle = tabelleLaden(code)
                )
            }
        } catch (_: Throwable) { /* kaputter Index -> Deutsch */ }
        return liste.ifEmpty { listOf(Sprache("de", "Deutsch", false, emptyMap())) }
    }

    private fun tabelleLaden(code: String): Map<String, String> {
        val s = text("/i18n/$code.json") ?: return emptyMap()
        val map = mutableMapOf<String, String>()
        try {
            val o = JSONObject(s)
            o.keys().forEach { schluessel ->
                val wert = o.optString(schluessel)
                // Blank values are skipped, so s() shows the German key instead of empty text.
                if (wert.isNotBlank()) map[schluessel] = wert
            }
        } catch (_: Throwable) { /* kaputte Datei -> die restlichen Worte bleiben Deutsch */ }
        return map
    }

    /** Sprache setzen + merken. */
    fun setze(neu: Sprache) {
        // Choosing the same language neither saves it nor bumps the version.
        if (sprache.code == neu.code) return
        sprache = neu
        AppSettings.setLanguage(neu.code)
        version = version + 1
    }

    /** Gespeicherte Wahl beim Start uebernehmen (sonst Deutsch). */
    fun laden() {
        val code = AppSettings.language()
        // The list is never empty because indexLaden falls back to German, so first() cannot
        // throw.
        sprache = alle.find { it.code == code } ?: alle.find { it.code == "de" } ?: alle.first()
    }

    /** Uebersetzung; ohne Eintrag bleibt das Deutsche. */
    fun s(de: String): String = if (sprache.code == "de") de else (sprache.tabelle[de] ?: de)

    /** Mit Platzhaltern {0}, {1}, ... */
    fun sf(de: String, vararg werte: Any?): String {
        // Placeholders are filled after translation, so a table may reorder them. Example: sf("{0}
        // von {1}", 3, 10) gives "3 von 10", and a null value becomes "".
        var ergebnis = s(de)
        werte.forEachIndexed { i, wert -> ergebnis = ergebnis.replace("{$i}", wert?.toString() ?: "") }
        return ergebnis
    }

    /** Schreibrichtung rechts nach links? */
    fun istRtl(): Boolean = sprache.rtl

    /** Anzahl der verfuegbaren Sprachen. */
    fun anzahlSprachen(): Int = alle.size

    /** Wieviele Worte die gewaehlte Sprache wirklich liefert. */
    fun anzahlUebersetzungen(): Int = sprache.tabelle.size
}
