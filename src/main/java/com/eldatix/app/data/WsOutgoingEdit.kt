/*
 * Message payload tagged "edit" by default, pairing a message_id with the replacement text.
 */
package com.eldatix.app.data

data class WsOutgoingEdit(val type: String = "edit", val message_id: String, val text: String)
