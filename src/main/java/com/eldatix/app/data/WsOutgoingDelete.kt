/*
 * Message payload tagged "delete" by default; it names the target message only by message_id.
 */
package com.eldatix.app.data

data class WsOutgoingDelete(val type: String = "delete", val message_id: String)
