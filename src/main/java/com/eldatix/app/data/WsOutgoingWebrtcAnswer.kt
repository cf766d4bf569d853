/*
 * Bundles the type tag "webrtc_answer" by default with required call_id and sdp strings.
 */
package com.eldatix.app.data

data class WsOutgoingWebrtcAnswer(val type: String = "webrtc_answer", val call_id: String, val sdp: String)
