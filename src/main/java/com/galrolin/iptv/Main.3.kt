package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun PairingScreen(vm: DesktopViewModel) {
    // The ID and password are read once per composition, so recompositions display stable values.
    val playerId = remember { CredStore.playerId() }
    val pairingPw = remember { CredStore.pairingPw() }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    var copied by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 640 dp of height, the QR code shrinks from 180 to 130 dp, paddings and fonts
        // shrink, and the numbered instructions are dropped.
        val compact = maxHeight < 640.dp     // klein aufgezogenes Fenster -> kompaktes Layout
        val qrSize = if (compact) 130.dp else 180.dp
        Column(
            Modifier.fillMaxSize().padding(if (compact) 12.dp else 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(I18n.s("Galrolin Player"), color = accent, fontSize = if (compact) 26.sp else 38.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(I18n.s("Player freischalten"), color = Color.Gray, fontSize = 15.sp)
            Spacer(Modifier.height(if (compact) 10.dp else 28.dp))

            // Zugangsdaten
            Column(
                Modifier.background(card, MaterialTheme.shapes.large)
                    .padding(horizontal = if (compact) 20.dp else 36.dp, vertical = if (compact) 12.dp else 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(I18n.s("Deine Player-ID"), color = textMid, fontSize = 13.sp)
                // Tapping copies the raw value without the label.
                Text(playerId, color = textHi, fontSize = if (compact) 18.sp else 26.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { clipboard.setText(AnnotatedString(playerId)); copied = "Player-ID kopiert" })
                Spacer(Modifier.height(14.dp))
                Text(I18n.s("Dein Passwort"), color = textMid, fontSize = 13.sp)
                Text(pairingPw, color = accent, fontSize = if (compact) 18.sp else 26.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { clipboard.setText(AnnotatedString(pairingPw)); copied = "Passwort kopiert" })
                // Once set, the copy hint is never cleared here. It only switches text when the
                // other field is copied.
                copied?.let { Spacer(Modifier.height(6.dp)); Text(it, color = accent, fontSize = 12.sp) }
                Spacer(Modifier.height(14.dp))
                // The QR code carries the player ID in the mac parameter and the password in the
                // pw parameter.
                val url = "https://portal.example/pair?mac=${CredStore.playerId()}&pw=${CredStore.pairingPw()}"
                QrCode(url, Modifier.size(qrSize).clip(RoundedCornerShape(10.dp)).background(Color.White).padding(if (compact) 8.dp else 10.dp))
                Spacer(Modifier.height(6.dp))
                Text(I18n.s("QR-Code mit dem Handy scannen"), color = textMid, fontSize = 12.sp)
            }

            if (!compact) {
                Spacer(Modifier.height(24.dp))
                Text(
                    "1. Gehe auf portal.example\n2. Melde dich mit Player-ID und Passwort an\n3. Hinterlege dort deine Playlist — danach hier auf „Prüfen“ klicken",
                    color = textMid, fontSize = 15.sp, lineHeight = 24.sp
                )
            }
            Spacer(Modifier.height(if (compact) 12.dp else 22.dp))

            if (busy) {
                CircularProgressIndicator(color = accent)
                msg?.let { Text(it, color = textMid, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp)) }
            } else {
                // busy is set before launching so the button is replaced by the spinner at once,
                // which prevents a second pairing run. The flow reports progress through the
                // callback into msg. The coroutine belongs to this composition, so leaving the
                // screen cancels it.
                Button(onClick = { busy = true; msg = "Verbinde mit portal.example…"; scope.launch { pairingFlow(vm, playerId, pairingPw) { msg = it }; busy = false } },
                    colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = accentDark)) { Text(I18n.s("Jetzt verbinden & Prüfen")) }
                Spacer(Modifier.height(10.dp))
                // Demo mode skips pairing entirely.
                OutlinedButton(onClick = { vm.startDemoMode() },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = accent)) { Text(I18n.s("Demo-Modus (ohne Panel)")) }
                Spacer(Modifier.height(8.dp))
                // msg outlives the busy phase, so the last progress or result text stays visible
                // under the buttons.
                msg?.let { Text(it, color = textMid, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp)) }
            }
        }
    }
}
