/*
 * Outgoing call-end message; type defaults to "call_end", so callers supply only call_id.
 */
package com.eldatix.app.data

data class WsOutgoingCallEnd(val type: String = "call_end", val call_id: String)
