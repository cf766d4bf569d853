/*
 * Stores each new input text. It sends a typing notice for the peer's username only when no edit
 * id is set. Editing an existing message therefore never signals typing, but every keystroke of a
 * new message does.
 */
package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket

internal class ChatScreenInputChange(
                            private val socket: EldatixSocket,
                            private val peer: Conversation,
                            private val inputState: MutableState<String>,
                            private val editingIdState: MutableState<String?>
                        ) : Function1<String, Unit> { override fun invoke(text: String) { inputState.value = text; if (editingIdState.value == null) { socket.sendTyping(peer.username) } } }
