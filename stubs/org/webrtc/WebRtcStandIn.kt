/*
 * STAND-IN for the WebRTC library's media engine (io.github.webrtc-sdk:android), whose natives cannot
 * load here (UnsatisfiedLinkError; see README, "stubs/"). Only the org.webrtc members that
 * data/CallManager.kt calls, with the same binary signatures; compiled with the tests, these classes
 * come before the real ones on the test classpath. No media flows: SDPs are placeholders, each local
 * description yields one host candidate, and ICE reports CONNECTED once both descriptions are set.
 * The library's plain-Java SessionDescription, IceCandidate and MediaConstraints are used as they are.
 */
package org.webrtc

import android.content.Context

class PeerConnectionFactory {
    fun createPeerConnection(iceServers: List<PeerConnection.IceServer>, observer: PeerConnection.Observer): PeerConnection = PeerConnection(observer)
    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack()

    class InitializationOptions {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class PeerConnection(private val observer: Observer) {
    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceConnectionChange(newState: IceConnectionState)
    }

    class IceServer {
        class Builder {
            fun createIceServer() = IceServer()
        }
        companion object {
            @JvmStatic fun builder(uri: String) = Builder()
        }
    }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    var local: SessionDescription? = null
    var remote: SessionDescription? = null
    val tracks = mutableListOf<MediaStreamTrack>()
    val remoteCandidates = mutableListOf<IceCandidate>()
    var disposed = false

    /**
     * Calls onCreateSuccess synchronously on the caller's thread, unlike the library, which
     * reports asynchronously on its signaling thread.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, "v=0 stand-in offer"))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, "v=0 stand-in answer"))

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        local = sdp
        observer.onSetSuccess()
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 1 stand-in.local 9 typ host"))
        connectWhenReady()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        remote = sdp
        observer.onSetSuccess()
        connectWhenReady()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean = remoteCandidates.add(candidate)

    /**
     * Always returns null in this stub, unlike the library, which returns an RtpSender for the
     * added track.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender? {
        tracks += track
        return null
    }

    fun dispose() {
        disposed = true
    }

    private fun connectWhenReady() {
        if (local != null && remote != null) observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }
}

open class MediaStreamTrack {
    private var enabled = true
    fun enabled() = enabled
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
}

class AudioTrack : MediaStreamTrack()

class AudioSource {
    fun dispose() {}
}
