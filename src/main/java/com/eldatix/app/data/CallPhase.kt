/*
 * CallManager moves each call through these phases; CallUiState defaults to IDLE.
 */
package com.eldatix.app.data

enum class CallPhase { IDLE, OUTGOING, INCOMING, CONNECTED }
