/*
 * Launches free-form speech recognition with Russian as the requested language. The recognized
 * text comes back through the launcher's own result callback, not through this class.
 */
package com.eldatix.app.ui

import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope

internal class ChatScreenSpeechAction(private val rowScope: RowScope, private val speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>) : Function0<Unit> { override fun invoke() { val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU") }
            // Any launch failure, such as no app being able to handle the intent, is caught and
            // dropped, so the tap does nothing instead of crashing.
            runCatching { speechLauncher.launch(intent) }
                                            }
                                        }
