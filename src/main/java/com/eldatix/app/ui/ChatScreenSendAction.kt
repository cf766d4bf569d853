/*
 * Wraps chatScreenSendMessage as a no-argument callback for the send control. It closes over the
 * socket, scope, input, edit and reply holders, the message list, the cache, the scroll flags and
 * the bottom-request counter. Because holders rather than values are captured, each tap works on
 * the states' current contents, such as the text typed just before the tap.
 */
package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the same peer, token and cache that ChatScreenRecordAction uses, so both send paths
 * update one message list and one set of scroll states.
 */
internal class ChatScreenSendAction(
                    private val socket: EldatixSocket,
                    private val scope: CoroutineScope,
                    private val inputState: MutableState<String>,
                    private val editingIdState: MutableState<String?>,
                    private val messagesState: MutableState<List<Message>>,
                    private val replyToState: MutableState<Message?>,
                    private val myUserId: String,
                    private val peer: Conversation,
                    private val atEndState: MutableState<Boolean>,
                    private val token: String,
                    private val chatCache: ChatCache,
                    private val atStartState: MutableState<Boolean>,
                    private val bottomRequestState: MutableState<Int>
                ) : Function0<Unit> {
                    /**
                     * Forwards every holder by name. Each parameter name is the field name without
                     * its State suffix, so match that pattern when adding a new one.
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
