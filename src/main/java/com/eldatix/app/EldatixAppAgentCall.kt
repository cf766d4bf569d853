/*
 * Click action that calls the peer's username with true as the second argument, only when the
 * peer's type is "agent".
 */
package com.eldatix.app

import com.eldatix.app.data.CallManager
import com.eldatix.app.data.Conversation

internal class EldatixAppAgentCall(
    private val peer: Conversation,
    private val callManager: CallManager?,
) : () -> Unit {
    override fun invoke() {
        if (peer.type == "agent") {
            callManager?.startCall(peer.username, true)
        }
    }
}
