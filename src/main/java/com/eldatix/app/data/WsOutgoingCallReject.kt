/*
 * Message payload tagged "call_reject" by default; it carries only the call_id of the call being
 * declined.
 */
package com.eldatix.app.data

data class WsOutgoingCallReject(val type: String = "call_reject", val call_id: String)
