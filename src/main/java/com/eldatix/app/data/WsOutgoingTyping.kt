/*
 * Pairs a type tag defaulting to "typing" with the required to string.
 */
package com.eldatix.app.data

data class WsOutgoingTyping(val type: String = "typing", val to: String)
