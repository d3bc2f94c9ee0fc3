package live.hms.video.sdk.models.enums

/**
 * Each update names what changed about a peer; the peer comes with it.
 */
enum class HMSPeerUpdate {
    /**
     * Each of these arrives with the peer whose state changed.
     */
    PEER_JOINED,
    PEER_LEFT,
    ROLE_CHANGED,
    METADATA_CHANGED,
    NAME_CHANGED,
    NETWORK_QUALITY_UPDATED,

    /**
     * The first peer of a speaker list, sent only when it differs from the last one.
     */
    BECAME_DOMINANT_SPEAKER,

    /**
     * Sent for an empty speaker list, with the local peer.
     */
    NO_DOMINANT_SPEAKER,
}
