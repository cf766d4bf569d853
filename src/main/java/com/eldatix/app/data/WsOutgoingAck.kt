package com.eldatix.app.data

/**
 * The type defaults to "ack"; message_id names the received message being acknowledged.
 */
data class WsOutgoingAck(val type: String = "ack", val message_id: String)
