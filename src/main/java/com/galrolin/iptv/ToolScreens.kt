package com.galrolin.iptv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.io.File

@Composable
fun DownloadsScreen(vm: DesktopViewModel, onPlay: (File, String, String) -> Unit) { Text("Offen: Issue 6") }

@Composable
fun RecordingsScreen(vm: DesktopViewModel, state: AppState.Ready, onPlay: (File, String, String) -> Unit) { Text("Offen: Issue 6") }

@Composable
fun SettingsScreen(vm: DesktopViewModel) { Text("Offen: Issue 6") }

@Composable
fun QrCode(url: String, modifier: Modifier) { Text("Offen: Issue 6") }
