/*
 * Message payload tagged "conf_create" by default, listing the agents to bring into a conference.
 */
package com.eldatix.app.data

data class WsOutgoingConfCreate(val type: String = "conf_create", val agents: List<String>)
