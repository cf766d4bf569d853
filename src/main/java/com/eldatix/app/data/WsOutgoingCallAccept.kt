/*
 * Outgoing call-accept message; type defaults to "call_accept", so callers supply only call_id.
 */
package com.eldatix.app.data

data class WsOutgoingCallAccept(val type: String = "call_accept", val call_id: String)
