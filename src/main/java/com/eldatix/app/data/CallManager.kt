package com.eldatix.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** A single Google STUN server used for ICE. */
private val ICE_SERVERS = listOf(
    PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
)

/**
 * Аудиозвонки поверх сокета: один на один, режим слушания (звонок агенту) и конференция агентов.
 * Сигнализация идёт через [socket], медиа — через org.webrtc; [state] ведёт CallOverlay.
 */
class CallManager(private val context: Context, private val socket: EldatixSocket) {
    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state

    /** Created on the first call: loading the media engine is costly. */
    private val factory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
        )
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }
    private var pc: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var track: AudioTrack? = null
    /** Server id of the current call (for a conference, of its media leg). */
    private var callId: String? = null
    /** Who the conference invited, to name the agent_id of a joining agent. */
    private var invited: List<ConfPerson> = emptyList()

    /** Calls [peerUsername]; agent = true is the listen mode: the agent hears our microphone. */
    fun startCall(peerUsername: String, agent: Boolean = false) {
        _state.value = CallUiState(phase = CallPhase.OUTGOING, peerUsername = peerUsername, listening = agent)
        if (agent) ListenService.start(context)
        socket.sendCallInitiate(peerUsername, if (agent) "listen" else null)
    }

    /** Invites [agents] (usernames) into a new conference. */
    fun startConference(agents: List<String>) {
        _state.value = CallUiState(phase = CallPhase.OUTGOING, peerUsername = "Конференция", pending = agents)
        socket.sendConfCreate(agents)
    }

    /** Takes the ringing call: the microphone opens, the caller then offers the media. */
    fun acceptCall() {
        val id = callId ?: return
        _state.update { it.copy(phase = CallPhase.CONNECTED) }
        peer()
        socket.sendCallAccept(id)
    }

    /** Declines the ringing call. */
    fun rejectCall() {
        callId?.let { socket.sendCallReject(it) }
        finish()
    }

    /** Switches our microphone track off or back on. */
    fun toggleMute() {
        val muted = !_state.value.muted
        track?.setEnabled(!muted)
        _state.update { it.copy(muted = muted) }
    }

    /** Hangs up the call, or ends the conference. */
    fun endCall() {
        val conf = _state.value.conferenceId
        if (conf != null) socket.sendConfEnd(conf) else callId?.let { socket.sendCallEnd(it) }
        finish()
    }

    /** Call and conference signalling from the socket; other events are ignored. */
    fun handleIncoming(msg: WsIncoming) {
        when (msg.type) {
            // The server's answer to call_initiate: the id of our outgoing call.
            "signal_config" -> callId = msg.call_id
            "call_incoming" -> {
                callId = msg.call_id
                _state.value = CallUiState(phase = CallPhase.INCOMING, peerUsername = msg.from_username ?: "")
            }
            "call_accepted" -> {
                _state.update { it.copy(phase = CallPhase.CONNECTED) }
                offer()
            }
            "signal_offer" -> {
                val conn = peer()
                conn.setRemoteDescription(sdpObserver(), SessionDescription(SessionDescription.Type.OFFER, msg.sdp))
                conn.createAnswer(sdpObserver { answer ->
                    callId?.let { socket.sendWebrtcAnswer(it, answer.description) }
                    conn.setLocalDescription(sdpObserver(), answer)
                }, MediaConstraints())
            }
            "signal_answer" -> pc?.setRemoteDescription(
                sdpObserver(), SessionDescription(SessionDescription.Type.ANSWER, msg.sdp)
            )
            "signal_ice" -> msg.candidate?.let { pc?.addIceCandidate(IceCandidate(it.sdpMid, it.sdpMLineIndex, it.candidate)) }
            "signal_end" -> finish()
            "signal_busy" -> finish(msg.reason ?: "Абонент занят")
            "call_rejected" -> finish(msg.reason ?: "Звонок отклонён")
            "call_error" -> finish(msg.reason ?: "Ошибка ${msg.code}")
            "conf_created" -> {
                callId = msg.call_id
                invited = msg.invited.orEmpty()
                _state.update {
                    it.copy(phase = CallPhase.CONNECTED, conferenceId = msg.conf_id, pending = invited.map { p -> p.username })
                }
                offer()
            }
            "conf_joined" -> invited.firstOrNull { it.id == msg.agent_id }?.let { p ->
                _state.update { it.copy(participants = it.participants + p.username, pending = it.pending - p.username) }
            }
        }
    }

    /** The peer connection of this call with our microphone track, created once per call. */
    private fun peer(): PeerConnection = pc ?: factory.createPeerConnection(ICE_SERVERS, object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            callId?.let { socket.sendIceCandidate(it, IceCandidateDto(c.sdp, c.sdpMid, c.sdpMLineIndex)) }
        }
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
            when (s) {
                PeerConnection.IceConnectionState.CONNECTED ->
                    _state.update { it.copy(connectedAtMs = it.connectedAtMs ?: System.currentTimeMillis()) }
                PeerConnection.IceConnectionState.FAILED -> _state.update { it.copy(connectionFailed = true) }
                else -> Unit
            }
        }
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    })!!.also { conn ->
        pc = conn
        val source = factory.createAudioSource(MediaConstraints())
        audioSource = source
        track = factory.createAudioTrack("audio0", source).also {
            it.setEnabled(!_state.value.muted)
            conn.addTrack(it, listOf("eldatix"))
        }
    }

    /** Our side offers the media once the callee (or the conference) is there. */
    private fun offer() {
        val conn = peer()
        conn.createOffer(sdpObserver { sdp ->
            callId?.let { socket.sendWebrtcOffer(it, sdp.description) }
            conn.setLocalDescription(sdpObserver(), sdp)
        }, MediaConstraints())
    }

    private fun sdpObserver(created: (SessionDescription) -> Unit = {}) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = created(sdp)
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) = _state.update { it.copy(connectionFailed = true) }
        override fun onSetFailure(error: String?) = _state.update { it.copy(connectionFailed = true) }
    }

    /** Back to IDLE: media closed, listen mode over; [notice] says why, when the other side ended it. */
    private fun finish(notice: String? = null) {
        pc?.dispose()
        audioSource?.dispose()
        pc = null
        audioSource = null
        track = null
        callId = null
        invited = emptyList()
        if (_state.value.listening) ListenService.stop(context)
        _state.value = CallUiState(notice = notice)
    }
}
