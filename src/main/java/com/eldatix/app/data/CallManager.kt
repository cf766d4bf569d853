package com.eldatix.app.data

import org.webrtc.PeerConnection

/** A single Google STUN server used for ICE. */
private val ICE_SERVERS = listOf(
    PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
)
