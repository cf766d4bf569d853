package com.eldatix.app.ui

import com.eldatix.app.data.Conversation
import com.eldatix.app.data.Message

/**
 * Bundles the state that sendMessage needs into a no-argument callback the send button can hold.
 */
internal class ChatScreenSendAction(
                    private val socket: com.eldatix.app.data.EldatixSocket,
                    private val scope: kotlinx.coroutines.CoroutineScope,
                    private val inputState: androidx.compose.runtime.MutableState<String>,
                    private val editingIdState: androidx.compose.runtime.MutableState<String?>,
                    private val messagesState: androidx.compose.runtime.MutableState<List<Message>>,
                    private val replyToState: androidx.compose.runtime.MutableState<Message?>,
                    private val myUserId: String,
                    private val peer: Conversation,
                    private val atEndState: androidx.compose.runtime.MutableState<Boolean>,
                    private val token: String,
                    private val chatCache: com.eldatix.app.data.ChatCache,
                    private val atStartState: androidx.compose.runtime.MutableState<Boolean>,
                    private val bottomRequestState: androidx.compose.runtime.MutableState<Int>
                ) : Function0<Unit> {
                    /**
                     * Every send goes through sendMessage with the same state, so the message
                     * list, cache and bottomRequestState it gets are the ones the screen shows.
                     */
                    override fun invoke() {
                        chatScreenSendMessage(
                            socket = socket,
                            scope = scope,
                            input = inputState,
                            editingId = editingIdState,
                            messages = messagesState,
                            replyTo = replyToState,
                            myUserId = myUserId,
                            peer = peer,
                            atEnd = atEndState,
                            token = token,
                            chatCache = chatCache,
                            atStart = atStartState,
                            bottomRequest = bottomRequestState
                        )
                    }
                }
