package com.eldatix.app

import androidx.compose.runtime.DisposableEffectResult

import com.eldatix.app.data.EldatixSocket

/** Закрывает сокет, когда эффект покидает композицию. */
class SocketDisposable(private val socket: EldatixSocket?) : DisposableEffectResult {
    override fun dispose() {
        // A null socket means nothing was opened, so disposing does nothing.
        socket?.close()
    }
}
