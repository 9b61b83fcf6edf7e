package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// App-Farben
private val Card = Color(0xFF10141F)

private val TextHi = Color(0xFFE8EEFC)

private val TextMid = Color(0xFF8FA3C8)

private val Accent = Color(0xFFFFC94D)

private val AccentDark = Color(0xFF0B0E14)

/** Entsperr-Screen: entschlüsselt die Lines mit dem Sicherheits-Passwort. */
@Composable
fun UnlockScreen(vm: DesktopViewModel, name: String) {
    var pw by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so leaving the screen cancels an unlock that is still
    // running.
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(I18n.s("Galrolin Player"), color = Accent, fontSize = 38.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(I18n.s("Lines entschl\u00fcsseln"), color = Color.Gray, fontSize = 15.sp)
        Spacer(Modifier.height(28.dp))
        Column(
            Modifier.background(Card, MaterialTheme.shapes.large).padding(horizontal = 36.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(name, color = TextHi, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(
                "Deine Lines sind mit deinem\nSicherheits-Passwort verschl\u00fcsselt.",
                color = TextMid, fontSize = 13.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                pw,
                { v: String ->
                    pw = v
                    // Any edit clears the error, so the red outline and message disappear as soon
                    // as the user retypes.
                    error = false
                },
                label = { Text(I18n.s("Sicherheits-Passwort")) },
                singleLine = true, isError = error,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.width(280.dp),
            )
            Spacer(Modifier.height(14.dp))
            // While an unlock runs, the button is swapped for the spinner, so a second click
            // cannot start a parallel unlock.
            if (busy) {
                CircularProgressIndicator(color = Accent)
            } else {
                Button(
                    onClick = {
                        scope.launch {
                            busy = true
                            // The previous failure is cleared first, so only the outcome of this
                            // attempt is shown.
                            error = false
                            // Busy is set before the suspend call and cleared before error is set,
                            // so the spinner never shows together with the error message.
                            val ok = vm.unlock(pw)
                            busy = false
                            if (!ok) error = true
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = AccentDark),
                ) { Text(I18n.s("Entsperren"), fontWeight = FontWeight.Bold) }
            }
            // This is shown only after a failed unlock, until the next edit or attempt.
            if (error) {
                Spacer(Modifier.height(10.dp))
                Text(
                    I18n.s("Falsches Passwort \u2014 bitte erneut versuchen."),
                    color = Color(0xFFE57373), fontSize = 13.sp,
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        // Tapping this hint does the same as the cancel button below, since the reset happens in
        // the panel, not here.
        Text(
            "Passwort vergessen? Im Panel zur\u00fccksetzen (l\u00f6scht alle Lines).",
            color = TextMid, fontSize = 12.sp,
            modifier = Modifier.clickable { vm.cancelUnlock() },
        )
        Spacer(Modifier.height(8.dp))
        TextButton({ vm.cancelUnlock() }) { Text(I18n.s("Abbrechen"), color = TextMid) }
    }
}
