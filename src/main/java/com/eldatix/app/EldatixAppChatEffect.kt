/*
 * Effect body for a direct chat. It records the peer's key as the open chat and cancels that key's
 * notification. It returns a disposer that clears the record only while it still holds this key.
 */
package com.eldatix.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.eldatix.app.data.AppVisibility
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.MessageNotifier

internal class EldatixAppChatEffect(
    private val peer: Conversation,
    private val context: Context,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val key = AppVisibility.directKey(peer.id)
        AppVisibility.openChatKey = key
        // The key is marked open before the cancel, and both use the same key, so the notification
        // for this chat is cleared as it opens.
        MessageNotifier.cancel(context, key)
        return EldatixAppPeerChatDisposable(key)
    }
}
