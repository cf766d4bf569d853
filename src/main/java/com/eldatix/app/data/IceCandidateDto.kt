package com.eldatix.app.data

/** A single ICE candidate. */
data class IceCandidateDto(val candidate: String, val sdpMid: String?, val sdpMLineIndex: Int)
