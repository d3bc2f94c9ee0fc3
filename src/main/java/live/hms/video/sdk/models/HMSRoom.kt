/*
 * Holds one room's ids plus streaming, recording and peer-count state, which only module code can
 * set through internal setters. Peer data is not copied here; it is read from the store each time.
 */
package live.hms.video.sdk.models

import live.hms.video.sdk.SDKStore

/**
 * The generated equals, hashCode and copy use only the four constructor values, so rooms with
 * different states still compare equal.
 */
data class HMSRoom(
    var roomId: String,
    var name: String,
    private val store: SDKStore,
    var startedAt: Long? = null
) {
    var sessionId: String? = null
        internal set
    var rtmpHMSRtmpStreamingState: HMSRtmpStreamingState? = null
        internal set
    var serverRecordingState: HMSServerRecordingState? = null
        internal set
    var browserRecordingState: HMSBrowserRecordingState? = null
        internal set
    var hlsStreamingState: HMSHLSStreamingState? = null
        internal set
    var hlsRecordingState: HmsHlsRecordingState? = null
        internal set
    var peerCount: Int = 0
        internal set
    var largeRoom: Boolean = false
        internal set

    private val _transcriptions = mutableListOf<Transcriptions>()
    val transcriptions: List<Transcriptions>
        get() = _transcriptions

    /**
     * Gives module code the mutable list that transcriptions exposes read-only.
     */
    internal fun get_transcriptions() = _transcriptions

    // Read live from the store on every access
    val peerList : Array<HMSPeer>
        get() = store.getPeers()

    val localPeer: HMSLocalPeer?
        get() = store.getLocalPeer()
}
