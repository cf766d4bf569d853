package com.eldatix.app.ui

import android.content.Context
import android.media.MediaRecorder
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.Message
import java.io.File

/**
 * One button toggles voice recording: the first press starts, the next stops and sends, with
 * recordingState choosing the branch.
 */
internal class ChatScreenRecordAction(
                    private val recordingState: androidx.compose.runtime.MutableState<Boolean>,
                    private val recorderRef: androidx.compose.runtime.MutableState<MediaRecorder?>,
                    private val recordFileRef: androidx.compose.runtime.MutableState<File?>,
                    private val uploadingLabelState: androidx.compose.runtime.MutableState<String?>,
                    private val scope: kotlinx.coroutines.CoroutineScope,
                    private val uploadingState: androidx.compose.runtime.MutableState<Boolean>,
                    private val context: Context,
                    private val token: String,
                    private val myUserId: String,
                    private val socket: com.eldatix.app.data.EldatixSocket,
                    private val peer: Conversation,
                    private val atEndState: androidx.compose.runtime.MutableState<Boolean>,
                    private val chatCache: com.eldatix.app.data.ChatCache,
                    private val messagesState: androidx.compose.runtime.MutableState<List<Message>>,
                    private val atStartState: androidx.compose.runtime.MutableState<Boolean>,
                    private val bottomRequestState: androidx.compose.runtime.MutableState<Int>
                ) : Function0<Unit> {
                    override fun invoke() {
                        // recordingState is the only switch here, so it must be true exactly while
                        // a recorder is active or the toggle goes out of step.
                        if (recordingState.value) {
                            // Stopping also uploads the file and posts the message, so this branch
                            // needs the socket, cache, list state and scroll flags that starting
                            // does not.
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
                            // Starting only needs the context and the refs it fills; the recorder
                            // and file it stores are what the stop branch reads later.
                            chatScreenStartRecording(
                                context = context,
                                recordFileRef = recordFileRef,
                                recorderRef = recorderRef,
                                recording = recordingState
                            )
                        }
                    }
                }
