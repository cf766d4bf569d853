/*
 * Message payload tagged "conf_end" by default; it identifies the conference to end only by
 * conf_id.
 */
package com.eldatix.app.data

data class WsOutgoingConfEnd(val type: String = "conf_end", val conf_id: String)
