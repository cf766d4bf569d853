/*
 * Renders a full-screen call screen from the state flow of CallManager and draws nothing while the
 * phase is IDLE. A ticker keyed on connectedAtMs recomputes elapsed seconds every half second, and
 * a when-chain picks one status line from the phase, the failure flag, the conference fields and
 * the listening flag. The button row shows reject and accept for an incoming call and mute and
 * hang-up otherwise. Each button only forwards its click to a CallManager method, and CallButton
 * draws all four as a white icon on a coloured circle.
 */
package com.eldatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldatix.app.data.CallManager
import com.eldatix.app.data.CallPhase
import kotlinx.coroutines.delay

/**
 * Полноэкранный оверлей звонка: показывается на время
 * OUTGOING / INCOMING / CONNECTED и исчезает в IDLE. Таймер считает время с
 * connectedAtMs и не обновляется, пока соединение не установлено.
 */
@Composable
fun CallOverlay(callManager: CallManager) {
    // Each new state value triggers recomposition; returning early in IDLE drops the remembered
    // duration and the ticker, so the next call starts again from 0.
    val state by callManager.state.collectAsState()
    if (state.phase == CallPhase.IDLE) return

    // Ticker — обновлять длительность раз в полсекунды, пока идёт разговор.
    var durationSec by remember { mutableStateOf(0) }
    // Keyed on connectedAtMs, so the loop is cancelled and restarted whenever the timestamp
    // changes. While it is null the effect returns at once and durationSec keeps its last value, 0
    // on a fresh overlay.
    LaunchedEffect(state.connectedAtMs) {
        val start = state.connectedAtMs ?: return@LaunchedEffect
        while (true) {
            // Example: a start 65,400 ms before now gives 65,400 / 1000 = 65 seconds, shown as
            // "01:05".
            durationSec = ((System.currentTimeMillis() - start) / 1000).toInt()
            delay(500)
        }
    }
    // Minutes are not wrapped into hours, so 3,725 seconds shows as "62:05".
    val timerText = "%02d:%02d".format(durationSec / 60, durationSec % 60)

    // Branch order matters: phase checks come first, and the failure text applies only while
    // connectedAtMs is null, so a failure after connecting still shows the timer text.
    val statusText = when {
        state.phase == CallPhase.OUTGOING -> "Вызов…"
        state.phase == CallPhase.INCOMING -> "Входящий звонок"
        // Связь так и не поднялась — показываем явную ошибку вместо вечного ожидания.
        state.connectionFailed && state.connectedAtMs == null -> "Не удалось установить связь"
        state.connectedAtMs == null -> "Связь устанавливается…"
        // В конференции рядом с таймером — подключённые участники (participants)
        // и ещё не подключившиеся (pending).
        state.conferenceId != null -> {
            // An empty participants list gives the waiting placeholder; names are joined with the
            // default ", " separator, each prefixed with "@".
            val who = state.participants.joinToString { "@$it" }.ifEmpty { "ждём участников" }
            val waiting = if (state.pending.isNotEmpty())
                " · ждём: ${state.pending.joinToString { "@$it" }}" else ""
            "Связь установлена · $timerText · $who$waiting"
        }
        // Reached only for connected calls outside a conference, because the conferenceId branch
        // is tested first.
        state.listening -> "Агент слушает · $timerText"
        else -> "Связь установлена, можно говорить · $timerText"
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xEE0A0A0E)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Аватар-плейсхолдер: круг с инициалом.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                // Uses the first character uppercased; an empty username shows "?".
                val peerInitial = state.peerUsername.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
                Text(text = peerInitial, color = Color.White, fontSize = 36.sp)
            }
            Spacer(Modifier.height(20.dp))
            // Для конференции peerUsername — служебный маркер
            // ("Конференция"), его нельзя префиксовать как юзернейм.
            val headline = if (state.conferenceId == null && state.peerUsername != "Конференция")
                "@${state.peerUsername}" else state.peerUsername
            Text(text = headline, color = Color.White, fontSize = 20.sp)
            Spacer(Modifier.height(6.dp))
            Text(text = statusText, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)

            Spacer(Modifier.height(40.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The choice of buttons depends only on the phase: INCOMING gets reject (red) then
                // accept (green), and every other non-IDLE phase gets mute and end.
                if (state.phase == CallPhase.INCOMING) {
                    CallButton(Icons.Filled.CallEnd, Color(0xFFEF4444)) { callManager.rejectCall() }
                    CallButton(Icons.Filled.Call, Color(0xFF22C55E)) { callManager.acceptCall() }
                } else {
                    // The mute button turns amber and switches to the crossed-out mic icon while
                    // muted.
                    CallButton(
                        icon = if (state.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        bg = if (state.muted) Color(0xFFF59E0B) else Color.White.copy(alpha = 0.15f),
                    ) { callManager.toggleMute() }
                    CallButton(Icons.Filled.CallEnd, Color(0xFFEF4444)) { callManager.endCall() }
                }
            }
        }
    }
}

@Composable
private fun CallButton(icon: ImageVector, bg: Color, onClick: () -> Unit) {
    // Clipping comes before the background so the fill stays circular at 60 dp. Because
    // contentDescription is null, the buttons carry no spoken label.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(60.dp)
            .clip(CircleShape)
            .background(bg),
    ) {
        Icon(icon, contentDescription = null, tint = Color.White)
    }
}
