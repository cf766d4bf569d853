/*
 * Toggles voice recording from one callback, using the recording flag to choose between starting
 * and stopping. The recorder, output-file and flag holders are passed to both helpers, so they
 * carry state from the start tap to the stop tap. The stop branch also receives the upload flag
 * and label, the message list, the cache, the scroll flags and the bottom-request counter, which
 * the send path works with.
 */
package com.eldatix.app.ui

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to holders, not values, so every invocation sees the current recorder, file and
 * flag rather than those present at construction.
 */
internal class ChatScreenRecordAction(
                    private val recordingState: MutableState<Boolean>,
                    private val recorderRef: MutableState<MediaRecorder?>,
                    private val recordFileRef: MutableState<File?>,
                    private val uploadingLabelState: MutableState<String?>,
                    private val scope: CoroutineScope,
                    private val uploadingState: MutableState<Boolean>,
                    private val context: Context,
                    private val token: String,
                    private val myUserId: String,
                    private val socket: EldatixSocket,
                    private val peer: Conversation,
                    private val atEndState: MutableState<Boolean>,
                    private val chatCache: ChatCache,
                    private val messagesState: MutableState<List<Message>>,
                    private val atStartState: MutableState<Boolean>,
                    private val bottomRequestState: MutableState<Int>
                ) : Function0<Unit> {
                    override fun invoke() {
                        // The branch depends only on the flag's value at tap time: true stops and
                        // sends, false starts. This class never writes the flag itself, so the
                        // helpers must keep it in step with the recorder.
                        if (recordingState.value) {
                            // Only this branch receives the socket, token, peer, cache and list
                            // states, since stopping ends with sending the recording to this peer.
                            chatScreenStopRecordingAndSend(
                                recorderRef = recorderRef,
                                recordFileRef = recordFileRef,
                                recording = recordingState,
                                uploadingLabel = uploadingLabelState,
                                scope = scope,
                                uploading = uploadingState,
                                context = context,
                                token = token,
                                myUserId = myUserId,
                                socket = socket,
                                peer = peer,
                                atEnd = atEndState,
                                chatCache = chatCache,
                                messages = messagesState,
                                atStart = atStartState,
                                bottomRequest = bottomRequestState
                            )
                        } else {
                            // Starting needs only the context and the three recorder holders. No
                            // upload, message or scroll state is touched here.
                            chatScreenStartRecording(
                                context = context,
                                recordFileRef = recordFileRef,
                                recorderRef = recorderRef,
                                recording = recordingState
                            )
                        }
                    }
                }
