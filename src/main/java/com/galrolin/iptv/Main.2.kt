package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Sidebar = Color(0xFF11172A)
private val TextMid = Color(0xFF8FA3C8)

private val Accent = Color(0xFFFFC94D)

@Composable
fun CenteredBox(content: @Composable BoxScope.() -> Unit) {
    // Content runs as a BoxScope extension, so children can still override the centered default
    // with Modifier.align.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = content)
}

@Composable
fun TabBar(selected: Tab, onSelect: (Tab) -> Unit) {
    // Tabs are laid out left to right in Tab declaration order, since Tab.entries keeps that
    // order.
    Row(
        Modifier.fillMaxWidth().background(Sidebar).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title uses the same Accent color as the selected tab label.
        Text(I18n.s("Galrolin IPTV"), color = Accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(24.dp))
        // One clickable label per tab; the selected one is highlighted
        Tab.entries.forEach { t ->
            val active = t == selected
            // clickable comes before padding, so the padded area also responds to taps and each
            // label gets a larger touch target.
            Text(
                t.label,
                color = if (active) Accent else TextMid,
                fontSize = 14.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.clickable { onSelect(t) }.padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}
