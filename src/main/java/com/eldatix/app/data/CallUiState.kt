package com.eldatix.app.data

/**
 * UI state of the current call.
 */
data class CallUiState(
    val phase: CallPhase = CallPhase.IDLE,
    val peerUsername: String = "",
    val muted: Boolean = false,
    val connectedAtMs: Long? = null,
    val listening: Boolean = false,
    val connectionFailed: Boolean = false,
    // Group call state.
    val conferenceId: String? = null,
    val participants: List<String> = emptyList(),
    val pending: List<String> = emptyList(),
    // In-call notice shown to the user; null when there is none.
    val notice: String? = null
)
