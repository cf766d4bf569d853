/*
 * Holds a message whose only field is a type tag defaulting to "ping".
 */
package com.eldatix.app.data

data class WsOutgoingPing(val type: String = "ping")
