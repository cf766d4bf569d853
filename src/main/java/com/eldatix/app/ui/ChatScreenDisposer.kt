/*
 * Shuts down the chat screen's text-to-speech engine and releases its media player when the
 * Compose effect is disposed, failing if the engine was never assigned.
 */
package com.eldatix.app.ui

import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class ChatScreenDisposer(
    private val engine: Ref.ObjectRef<TextToSpeech?>,
    private val playerRef: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // A null engine throws here, so shutdown and player release are both skipped.
        val speech = engine.element
            ?: throw UninitializedPropertyAccessException("lateinit property engine has not been initialized")
        speech.shutdown()
        // The player is optional and is released only if one is held, after the engine shuts down.
        playerRef.value?.release()
    }
}
