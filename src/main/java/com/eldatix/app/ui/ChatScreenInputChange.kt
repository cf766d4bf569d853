package com.eldatix.app.ui

import com.eldatix.app.data.Conversation

/**
 * Stores the new text and sends a typing signal to the peer only while composing, never while
 * editing an existing message.
 */
internal class ChatScreenInputChange(
                            private val socket: com.eldatix.app.data.EldatixSocket,
                            private val peer: Conversation,
                            private val inputState: androidx.compose.runtime.MutableState<String>,
                            private val editingIdState: androidx.compose.runtime.MutableState<String?>
                        ) : Function1<String, Unit> { override fun invoke(`it`: String) { inputState.value = it; if (editingIdState.value == null) { socket.sendTyping(peer.username) } } }
