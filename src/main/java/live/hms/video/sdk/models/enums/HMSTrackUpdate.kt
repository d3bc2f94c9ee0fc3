package live.hms.video.sdk.models.enums

/**
 * Mute and degrade events leave the track in the room; only removal takes it out.
 */
enum class HMSTrackUpdate {
    TRACK_ADDED,
    TRACK_REMOVED,
    TRACK_MUTED,
    TRACK_UNMUTED,
    TRACK_DESCRIPTION_CHANGED,

    /**
     * Indicates that the quality of the connection to the peer has degraded and the SDK has
     * decided to setFallback to audio only. Note: Track will not be removed from the room.
     */
    TRACK_DEGRADED,

    /**
     * Indicates that the quality of the connection to the peer has improved and the SDK has
     * decided to disable FallbackAudioOnly.
     */
    TRACK_RESTORED,
}
