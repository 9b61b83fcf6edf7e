package com.galrolin.iptv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.io.File

@Composable
fun LiveTvScreen(vm: DesktopViewModel, state: AppState.Ready, onPlay: (LiveStream) -> Unit, onMultiView: () -> Unit) { Text("Offen: Issue 4") }

@Composable
fun ChannelRow(ch: LiveStream, vm: DesktopViewModel, fav: Boolean, onToggleFav: () -> Unit, onClick: () -> Unit, onLongClick: () -> Unit) { Text("Offen: Issue 4") }

@Composable
fun ProviderBadge(providerIndex: Int) { Text("Offen: Issue 4") }
