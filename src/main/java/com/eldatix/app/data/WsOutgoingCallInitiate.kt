/*
 * Message payload tagged "call_initiate" by default, naming the recipient in to, with a mode that
 * may stay null.
 */
package com.eldatix.app.data

data class WsOutgoingCallInitiate(val type: String = "call_initiate", val to: String, val mode: String? = null)
