/*
 * Pairs a type tag defaulting to "read" with a required peer string.
 */
package com.eldatix.app.data

data class WsOutgoingRead(val type: String = "read", val peer: String)
