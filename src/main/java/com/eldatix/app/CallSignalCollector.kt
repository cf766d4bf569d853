/*
 * Adapts CallManager into a FlowCollector, so a flow of socket messages can be collected straight
 * into call handling.
 */
package com.eldatix.app

import com.eldatix.app.data.CallManager
import com.eldatix.app.data.WsIncoming

import kotlinx.coroutines.flow.FlowCollector

/**
 * Feeds every incoming [WsIncoming] message into [CallManager].
 */
class CallSignalCollector(private val callManager: CallManager) :
    FlowCollector<WsIncoming> {
    override suspend fun emit(msg: WsIncoming) {
        // handleIncoming ignores message types it does not handle.
        callManager.handleIncoming(msg)
    }
}
