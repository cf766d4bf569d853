/*
 * Click action that calls the peer's username when its type is "human" or "agent". Any other type,
 * or a null call manager, does nothing.
 */
package com.eldatix.app

import com.eldatix.app.data.CallManager
import com.eldatix.app.data.Conversation

internal class EldatixAppCallPeer(
    private val peer: Conversation,
    private val callManager: CallManager?,
) : () -> Unit {
    override fun invoke() {
        if (peer.type == "human" || peer.type == "agent") {
            callManager?.startCall(peer.username)
        }
    }
}
