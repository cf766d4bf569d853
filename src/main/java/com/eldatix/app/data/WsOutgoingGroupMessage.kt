/*
 * Message payload tagged "group_message" by default, sending text to the group named by group_id.
 */
package com.eldatix.app.data

data class WsOutgoingGroupMessage(val type: String = "group_message", val group_id: String, val text: String)
