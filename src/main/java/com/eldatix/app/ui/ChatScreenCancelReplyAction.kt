/*
 * Clears the reply target. If a message is being edited, it also ends the edit and empties the
 * input. Otherwise it keeps the text already typed, so cancelling a reply loses no draft.
 */
package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.Message

internal class ChatScreenCancelReplyAction(
                            private val replyToState: MutableState<Message?>,
                            private val editingIdState: MutableState<String?>,
                            private val inputState: MutableState<String>
                        ) : Function0<Unit> { override fun invoke() { replyToState.value = null; if (editingIdState.value != null) { editingIdState.value = null; inputState.value = "" } } }
