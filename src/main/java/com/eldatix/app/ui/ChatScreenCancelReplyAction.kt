package com.eldatix.app.ui

import com.eldatix.app.data.Message

/**
 * Clears the reply target and, if an edit is in progress, leaves edit mode and empties the input;
 * a plain draft is kept when only a reply is cancelled.
 */
internal class ChatScreenCancelReplyAction(
                            private val replyToState: androidx.compose.runtime.MutableState<Message?>,
                            private val editingIdState: androidx.compose.runtime.MutableState<String?>,
                            private val inputState: androidx.compose.runtime.MutableState<String>
                        ) : Function0<Unit> { override fun invoke() { replyToState.value = null; if (editingIdState.value != null) { editingIdState.value = null; inputState.value = "" } } }
