/*
 * Bundles the type tag "webrtc_offer" by default with required call_id and sdp strings.
 */
package com.eldatix.app.data

data class WsOutgoingWebrtcOffer(val type: String = "webrtc_offer", val call_id: String, val sdp: String)
