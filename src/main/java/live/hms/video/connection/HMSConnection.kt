/*
 * Wraps a WebRTC PeerConnection and turns its callback-based SDP operations into suspend
 * functions. Each SDP call builds a one-shot observer that resumes the caller with the description
 * or Unit. On failure it resumes with an error tagged with the PUBLISH or SUBSCRIBE action derived
 * from role. Properties read through to nativeConnection on each access, so they show the engine's
 * current state. Remote ICE candidates are routed by whether a remote description exists yet.
 */
package live.hms.video.connection

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import live.hms.video.connection.helpers.HMSSdpObserver
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.error.ErrorFactory
import live.hms.video.signal.ISignal
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription

/**
 * One peer connection to the server, publish or subscribe by [role]. The subclass makes
 * [nativeConnection]; the SDP steps here suspend until the native engine reports back, and fail
 * with an [live.hms.video.error.HMSException].
 */
abstract class HMSConnection(
    val role: HMSConnectionRole,
    val signal: ISignal,
) {
    /**
     * The subclass builds this, for example in its init block. The members here only read it when
     * called, so none touch it while this base class is being constructed.
     */
    abstract val nativeConnection: PeerConnection

    /**
     * Remote candidates that arrived before the remote description; the caller adds them with
     * [addIceCandidate] once that is set.
     */
    val candidates: MutableList<IceCandidate> = CopyOnWriteArrayList()

    val iceConnectionState: PeerConnection.IceConnectionState
        get() = nativeConnection.iceConnectionState()

    val senders: List<RtpSender>
        get() = nativeConnection.senders

    /**
     * The when has no else branch, so a new connection role must be mapped here before the code
     * compiles.
     */
    private val action = when (role) {
        HMSConnectionRole.PUBLISH -> ErrorFactory.Action.PUBLISH
        HMSConnectionRole.SUBSCRIBE -> ErrorFactory.Action.SUBSCRIBE
    }

    /**
     * Suspends until the engine calls the observer, which resumes this coroutine once with the
     * created description or with an HMSException.
     */
    suspend fun createOffer(constraints: MediaConstraints): SessionDescription = suspendCoroutine { cont ->
        nativeConnection.createOffer(createObserver(cont, "createOffer"), constraints)
    }

    suspend fun createAnswer(constraints: MediaConstraints): SessionDescription = suspendCoroutine { cont ->
        nativeConnection.createAnswer(createObserver(cont, "createAnswer"), constraints)
    }

    suspend fun setLocalDescription(sdp: SessionDescription): Unit = suspendCoroutine { cont ->
        nativeConnection.setLocalDescription(setObserver(cont, "setLocalDescription"), sdp)
    }

    suspend fun setRemoteDescription(sdp: SessionDescription): Unit = suspendCoroutine { cont ->
        nativeConnection.setRemoteDescription(setObserver(cont, "setRemoteDescription"), sdp)
    }

    /**
     * Kept in [candidates] while there is no remote description yet, else handed to the engine.
     */
    fun addIceCandidate(candidate: IceCandidate) {
        // Kotlin maps the native remote description getter to this property. Null means no
        // setRemoteDescription has completed yet.
        if (nativeConnection.remoteDescription == null) {
            candidates.add(candidate)
        } else {
            nativeConnection.addIceCandidate(candidate)
        }
    }

    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        nativeConnection.addTransceiver(track, init)

    fun removeTrack(sender: RtpSender): Boolean = nativeConnection.removeTrack(sender)

    /**
     * There is no failure path: the coroutine resumes with whatever report the engine delivers.
     */
    suspend fun getStats(): RTCStatsReport = suspendCoroutine { cont ->
        nativeConnection.getStats { report -> cont.resume(report) }
    }

    /**
     * Open so a subclass can release more. The subscribe connection calls this first, then closes
     * its data channel.
     */
    open suspend fun close() {
        nativeConnection.close()
    }

    /**
     * super runs before resuming to keep the base observer's handling. A failed createOffer on a
     * publish connection raises an Unknown error whose text reads "[role=PUBLISH] createOffer
     * failed: " followed by the engine's message.
     */
    private fun createObserver(cont: Continuation<SessionDescription>, step: String) =
        object : HMSSdpObserver(role) {
            override fun onCreateSuccess(sdp: SessionDescription) {
                super.onCreateSuccess(sdp)
                cont.resume(sdp)
            }

            override fun onCreateFailure(error: String) {
                super.onCreateFailure(error)
                cont.resumeWithException(ErrorFactory.GenericErrors.Unknown(action, "[role=$role] $step failed: $error"))
            }
        }

    /**
     * Same pattern as createObserver, for the set steps, which carry no result and resume with
     * Unit.
     */
    private fun setObserver(cont: Continuation<Unit>, step: String) =
        object : HMSSdpObserver(role) {
            override fun onSetSuccess() {
                super.onSetSuccess()
                cont.resume(Unit)
            }

            override fun onSetFailure(error: String) {
                super.onSetFailure(error)
                cont.resumeWithException(ErrorFactory.GenericErrors.Unknown(action, "[role=$role] $step failed: $error"))
            }
        }
}
