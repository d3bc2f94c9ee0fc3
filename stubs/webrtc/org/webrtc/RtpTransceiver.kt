// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import java.util.concurrent.atomic.AtomicLong

/** [mid] is set once the transceiver is in a description (a local offer, or a remote one). */
class RtpTransceiver internal constructor(
    val mediaType: MediaStreamTrack.MediaType,
    direction: RtpTransceiverDirection,
    val sender: RtpSender,
    receiver: RtpReceiver,
) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    class RtpTransceiverInit(
        val direction: RtpTransceiverDirection,
        val streamIds: List<String>,
        val sendEncodings: List<RtpParameters.Encoding>,
    )

    var mid: String? = null
        internal set

    var direction: RtpTransceiverDirection = direction
        internal set

    var receiver: RtpReceiver = receiver
        internal set
}

/** Each sender and receiver gets its own SSRC, which names its entries in the stats. */
private val ssrcs = AtomicLong(1000)

class RtpSender internal constructor(private var track: MediaStreamTrack?, internal val streamIds: List<String>, parameters: RtpParameters) {
    internal val ssrc = ssrcs.incrementAndGet()
    private val id = track?.id() ?: "sender-$ssrc"
    private var current = parameters

    /** The track's enabled time when it was given to this sender; stats count from there. */
    internal val enabledMillisAtStart = track?.enabledMillis() ?: 0L

    val parameters: RtpParameters
        get() = current

    fun id(): String = id

    fun track(): MediaStreamTrack? = track

    // Always returns true and keeps this very object, which the getter then hands back; the real
    // sender copies through native code and can refuse.
    fun setParameters(parameters: RtpParameters): Boolean {
        current = parameters
        return true
    }

    internal fun detachTrack() {
        track = null
    }
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    internal val ssrc = ssrcs.incrementAndGet()

    /** Packets lost up to the last change of the simulated loss, packets received by then, and the loss since in percent. */
    private var lostBefore = 0L
    private var receivedBefore = 0L
    private var lossPercent = 0

    /** The packets lost out of [received] so far. */
    internal fun lost(received: Long): Long = lostBefore + (received - receivedBefore) * lossPercent / 100

    internal fun simulateLoss(percent: Int, received: Long) {
        lostBefore = lost(received)
        receivedBefore = received
        lossPercent = percent
    }

    fun id(): String = track?.id() ?: "receiver-$ssrc"

    fun track(): MediaStreamTrack? = track
}
