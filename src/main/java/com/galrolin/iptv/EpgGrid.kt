/*
 * Draws a TV programme guide in Jetpack Compose: a header with a "now" button and a back button,
 * then either a prompt to load guide data or a time ruler above one row per channel. The visible
 * window starts at the top of an hour and spans ZEITFENSTER_STUNDEN hours. xVon turns timestamps
 * into horizontal dp offsets for the hour labels, hour lines and programme blocks. A single
 * horizontal scroll state is shared by the ruler and every channel row, while only the rows scroll
 * vertically. Programmes come from XmltvEpg for each channel, and tapping a row passes that
 * channel to onKanalWaehlen.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Also sets how many hour marks are drawn (this value plus one) and the hour count shown in the
 * header.
 */
private const val ZEITFENSTER_STUNDEN = 6          // so viele Stunden sichtbar

/**
 * With 6 hours this gives 360 min × 3.2 = 1152 dp of grid width.
 */
private const val DP_PRO_MINUTE = 3.2f            // Zoom der Zeitleiste

private const val ZEILE_HOEHE = 58                 // Höhe je Sender-Zeile

/**
 * The ruler is indented by this same width so that its hour marks line up with the programme rows.
 */
private const val SENDER_BREITE = 148

/**
 * Uses 24-hour hour:minute, formatted in the device's default time zone.
 */
private val zeitFormat = SimpleDateFormat("HH:mm", Locale.GERMAN)

/**
 * Truncates to the start of the hour in the default time zone, e.g. 14:37:12.500 becomes
 * 14:00:00.000.
 */
private fun stundenBeginn(jetzt: Long): Long {

    val c = Calendar.getInstance(); c.timeInMillis = jetzt

    c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)

    return c.timeInMillis

}

/** EPG-Programmuebersicht: waagrechte Zeitleiste, senkrechte Senderliste,

 *  Klick auf eine Sender-Zeile startet diesen Kanal. */

@Composable

fun EpgGridScreen(

    streams: List<LiveStream>,

    epgBereit: Boolean,                 // EPG schon geladen?

    epgStatus: String?,                 // Statustext, solange kein EPG da ist

    onEpgLaden: () -> Unit,             // EPG jetzt holen (aus dem Grid heraus)

    onKanalWaehlen: (LiveStream) -> Unit,

    onZurueck: () -> Unit

) {

    // Kept as state so the "Jetzt" button can reset it and trigger recomposition; it starts at the
    // current hour.
    var fensterStart by remember { mutableStateOf(stundenBeginn(System.currentTimeMillis())) }

    // Exclusive end of the window, e.g. 14:00 plus 6 × 3,600,000 ms gives 20:00.
    val fensterEnde = fensterStart + ZEITFENSTER_STUNDEN * 3_600_000L

    val gesamtBreite = ((ZEITFENSTER_STUNDEN * 60) * DP_PRO_MINUTE).dp

    // The ruler and every row read the same scroll offset, so horizontal scrolling in one place
    // moves all of them together.
    val hState = rememberScrollState()   // synchron fuer Zeitleiste + Zeilen

    // Only the channel rows use this; the ruler sits outside it and stays visible.
    val vState = rememberScrollState()

    // Includes both window edges, so 6 hours give 7 timestamps, e.g. 14:00 through 20:00.
    val stunden = (0..ZEITFENSTER_STUNDEN).map { fensterStart + it * 3_600_000L }



    Column(Modifier.fillMaxSize().background(bg).padding(horizontal = 20.dp)) {

        Spacer(Modifier.height(16.dp))

        // Kopf: Titel, Navigation

        Row(verticalAlignment = Alignment.CenterVertically) {

            Text(I18n.s("Programm"), color = textHi, fontSize = 22.sp,

                fontWeight = FontWeight.Bold)

            Spacer(Modifier.width(16.dp))

            // Counts every stream passed in, including streams that have no programme data.
            Text(I18n.sf("{0} Sender \u00b7 {1} Stunden", streams.size, ZEITFENSTER_STUNDEN),

                color = textMid, fontSize = 13.sp)

            // The weighted spacer pushes both buttons to the right edge.
            Spacer(Modifier.weight(1f))

            // Navigation: Zeitfenster auf die aktuelle Stunde / zurueck zur vorigen Ansicht

            Text(

                I18n.s("Jetzt"),

                modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(card)

                    .clickable { fensterStart = stundenBeginn(System.currentTimeMillis()) }

                    .padding(horizontal = 14.dp, vertical = 7.dp),

                color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold

            )

            Spacer(Modifier.width(8.dp))

            Text(I18n.s("Zur\u00fcck"),

                modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(card)

                    .clickable { onZurueck() }.padding(horizontal = 14.dp, vertical = 7.dp),

                color = textHi, fontSize = 13.sp)

        }

        Spacer(Modifier.height(12.dp))



        // Until the guide data is ready, only this prompt is composed and the grid is skipped.
        if (!epgBereit) {

            // Kein EPG da: sagen was zu tun ist (alles direkt hier!)

            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(card)

                .padding(20.dp)) {

                Column {

                    // Shows the caller's status text, or a default message when it is null.
                    Text(epgStatus ?: I18n.s("Kein Programm geladen."),

                        color = textMid, fontSize = 14.sp)

                    Spacer(Modifier.height(10.dp))

                    Text(I18n.s("Jetzt laden"),

                        modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(bg)

                            .clickable { onEpgLaden() }.padding(horizontal = 14.dp, vertical = 7.dp),

                        color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)

                }

            }

        } else {

            // Zeitleiste (springt nicht – liegt ausserhalb des vertikalen Scrollens)

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,

                verticalAlignment = Alignment.Top) {

                // Matches the channel column width so that x = 0 of the ruler lines up with x = 0
                // of each programme row.
                Spacer(Modifier.width(SENDER_BREITE.dp))

                Row(Modifier.horizontalScroll(hState)) {

                    Box(Modifier.width(gesamtBreite).height(24.dp)) {

                        // All labels share one Box, and each one is shifted right by its hour
                        // offset plus 4 dp.
                        stunden.forEach { zeit ->

                            Text(zeitFormat.format(Date(zeit)),

                                modifier = Modifier.padding(start = (xVon(fensterStart, zeit) + 4).dp),

                                color = textMid, fontSize = 11.sp, fontWeight = FontWeight.Bold)

                        }

                    }

                }

            }

            Spacer(Modifier.height(4.dp))

            // Gitter: Sender links, Programme rechts

            Column(Modifier.fillMaxSize().verticalScroll(vState)) {

                // Every stream gets a row, even when it has no programmes.
                streams.forEach { sender ->

                    val programme = remember(sender.streamId, fensterStart) {

                        // Looks up programmes by EPG channel id and falls back to a name match if
                        // that finds none. It then keeps the programmes that overlap the window,
                        // so a show from 13:30 to 14:30 stays in a 14:00–20:00 window. The result
                        // is recomputed only when the stream id or the window start changes.
                        XmltvEpg.programmesFor(sender.epgChannelId)

                            .ifEmpty { XmltvEpg.programmesForName(sender.name) }

                            .filter { it.stop > fensterStart && it.start < fensterEnde }

                    }

                    // Read again on each recomposition to decide which programme is highlighted as
                    // running.
                    val jetzt = System.currentTimeMillis()

                    // The whole row is clickable, including the programme area.
                    Row(

                        Modifier.fillMaxWidth().height(ZEILE_HOEHE.dp).clip(RoundedCornerShape(6.dp))

                            .clickable { onKanalWaehlen(sender) }

                    ) {

                        // Senderspalte (fest)

                        Column(Modifier.width(SENDER_BREITE.dp).fillMaxHeight()

                            .padding(end = 8.dp), verticalArrangement = Arrangement.Center) {

                            Text(sender.name, color = textHi, fontSize = 12.sp,

                                fontWeight = FontWeight.Bold, maxLines = 2,

                                overflow = TextOverflow.Ellipsis)

                            // The number line appears only when the stream has a number.
                            sender.num?.let {

                                Text(I18n.sf("Nr. {0}", it), color = textMid, fontSize = 10.sp)

                            }

                        }

                        // Programm-Zeile (horizontal mit Zeitleiste synchron)

                        Row(Modifier.horizontalScroll(hState)) {

                            // Hour lines and programme blocks are layered in this full-width Box,
                            // each placed by its own padding or offset from the left.
                            Box(Modifier.width(gesamtBreite).fillMaxHeight()) {

                                // Stundenlinien im Hintergrund

                                stunden.forEach { zeit ->

                                    Box(Modifier.padding(start = xVon(fensterStart, zeit).dp)

                                        .width(1.dp).fillMaxHeight()

                                        .background(Color.White.copy(alpha = 0.12f)))

                                }

                                // Shown when no programme overlaps the window.
                                if (programme.isEmpty()) {

                                    Text(I18n.s("Keine Programmdaten"), color = Color.White.copy(alpha = 0.25f),

                                        fontSize = 11.sp,

                                        modifier = Modifier.align(Alignment.CenterStart).padding(start = 8.dp))

                                }

                                // xVon clamps the left edge to 0 and the right edge is clamped to
                                // the grid width, so partly visible shows are cut at the window
                                // borders. The width is at least 24 dp. Example: a show from 13:30
                                // to 14:30 in a window starting at 14:00 gives links 0, rechts 96
                                // and breite 96.
                                programme.forEach { p ->

                                    val links = xVon(fensterStart, p.start)

                                    val rechts = xVon(fensterStart, p.stop)

                                        .coerceAtMost(gesamtBreite.value)

                                    val breite = (rechts - links).coerceAtLeast(24f)

                                    // Running means start ≤ now < stop; such a block gets an
                                    // accent background and a bold, brighter title.
                                    val laeuft = p.start <= jetzt && p.stop > jetzt

                                    Column(

                                        Modifier.offset(x = links.dp).width(breite.dp)

                                            .fillMaxHeight().padding(horizontal = 1.dp, vertical = 3.dp)

                                            .clip(RoundedCornerShape(5.dp))

                                            .background(if (laeuft) accent.copy(alpha = 0.25f) else Color(0x14FFFFFF))

                                            .padding(horizontal = 5.dp, vertical = 3.dp)

                                    ) {

                                        Text(p.title, color = if (laeuft) textHi else textMid,

                                            fontSize = 11.sp, fontWeight = if (laeuft) FontWeight.Bold

                                            else FontWeight.Medium, maxLines = 2,

                                            overflow = TextOverflow.Ellipsis)

                                        // Shows the programme's real start and stop times, even
                                        // where the block itself is clipped to the window.
                                        Text(zeitFormat.format(Date(p.start)) + "\u2013" +

                                            zeitFormat.format(Date(p.stop)),

                                            color = Color.White.copy(alpha = 0.4f), fontSize = 9.sp)

                                    }

                                }

                            }

                        }

                    }

                }

                // Leaves some space below the last row.
                Spacer(Modifier.height(20.dp))

            }

        }

    }

}

/**
 * Converts a timestamp to minutes after the window start times DP_PRO_MINUTE, with earlier times
 * clamped to 0. Example: 15:15 in a window starting at 14:00 gives 75 × 3.2 = 240 dp. Values past
 * the window end are not clamped here.
 */
private fun xVon(fensterStart: Long, zeit: Long): Float =

    ((zeit - fensterStart) / 60_000f).coerceAtLeast(0f) * DP_PRO_MINUTE
