/*
 * Message payload tagged "ice_candidate" by default, tying one IceCandidateDto to the call given
 * by call_id.
 */
package com.eldatix.app.data

data class WsOutgoingIceCandidate(val type: String = "ice_candidate", val call_id: String, val candidate: IceCandidateDto)
