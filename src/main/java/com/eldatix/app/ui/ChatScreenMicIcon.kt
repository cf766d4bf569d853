/*
 * Draws the voice-message button icon. While the recording flag is true it shows a stop icon
 * tinted with the theme's error color. Otherwise it shows a mic icon in the surrounding content
 * color. The content description is the same in both states.
 */
package com.eldatix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ChatScreenMicIcon(recordingState: MutableState<Boolean>) { Icon(imageVector = if (recordingState.value) Icons.Default.Stop else Icons.Default.Mic, contentDescription = "Голосовое сообщение", tint = if (recordingState.value) MaterialTheme.colorScheme.error else LocalContentColor.current) }
