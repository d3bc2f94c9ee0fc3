package live.hms.video.sdk.models

import live.hms.video.connection.stats.quality.HMSNetworkQuality
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.role.HMSRole

/** A peer in the room
 * Peers may publish audio and video tracks that are stored in respective variables
 * Peers may also publish auxiliary tracks, that would be stored in a separate list.
 */
abstract class HMSPeer constructor(
    val peerID: String,
    val customerUserID: String?,
    name: String,
    val isLocal: Boolean,
    role: HMSRole,
    metadata: String = ""
) {

    /**
     * Only the SDK module can reassign the list, but callers holding it can still mutate its
     * contents.
     */
    var auxiliaryTracks: MutableList<HMSTrack> = mutableListOf()
        internal set

    /**
     * Role for the peer
     * @see HMSRole
     */
    var hmsRole: HMSRole = role
        internal set

    /**
     * Name of the peer
     */
    var name: String = name
        internal set

    /**
     * Subclasses narrow these to their own track types, as the remote peer does with remote
     * tracks.
     */
    abstract val audioTrack: HMSAudioTrack?

    abstract val videoTrack: HMSVideoTrack?

    /**
     * Metadata the client has provided of this peer
     */
    var metadata: String = metadata
        internal set

    var networkQuality: HMSNetworkQuality? = null
        internal set

    override fun toString(): String {
        // Metadata is printed twice, once near the start and again at the end, both labelled
        // customerDescription.
        return "HMSPeer{peerId=$peerID, name=$name, role=$hmsRole, customerDescription=$metadata" +
                ", audioTrack=$audioTrack" +
                ", videoTrack=$videoTrack" +
                ", auxiliaryTracks=$auxiliaryTracks" +
                ", customerId=$customerUserID" +
                ", customerDescription=$metadata" +
                '}'
    }

    /**
     * Lookup order is audio, then video, then auxiliary tracks, so the first match wins if ids
     * repeat.
     */
    fun getTrackById(trackId: String): HMSTrack? {
        if(audioTrack?.trackId == trackId) return audioTrack

        if(videoTrack?.trackId == trackId) return videoTrack

        val auxTrack = auxiliaryTracks.find {
            it.trackId == trackId
        }

        if(auxTrack != null) {
            return auxTrack
        }
        // Returns null when no track matches, including an empty auxiliary list with no main
        // tracks.
        return null
    }

    /**
     * Order is video, audio, then auxiliary tracks; a peer with nothing published yields an empty
     * array.
     */
    fun getAllTracks() : Array<HMSTrack> {
        val list = mutableListOf<HMSTrack>()

        videoTrack?.let {
            list.add(it) }
        audioTrack?.let {
            list.add(it) }

        list.addAll(auxiliaryTracks)
        return list.toTypedArray()
    }
}
