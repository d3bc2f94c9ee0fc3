/*
 * Gathers the method names that label each kind of server notification, covering peers, tracks,
 * room state, streaming, recording, transcription, polls, whiteboard and metadata. Each value is a
 * compile-time constant string, so it can be used as a branch label when matching an incoming
 * method name.
 */
package live.hms.video.sdk.models.enums

object HMSNotificationMethod {
    const val PEER_LEAVE = "on-peer-leave"
    const val PEER_JOIN = "on-peer-join"
    const val ROOM_STATE = "room-state"
    const val ON_TRACK_ADD = "on-track-add"
    const val ON_TRACK_UPDATE = "on-track-update"
    const val PEER_LIST = "peer-list"
    const val ACTIVE_SPEAKERS = "active-speakers"
    const val ON_BROADCAST = "on-broadcast"
    const val ON_POLICY_CHANGE = "on-policy-change"
    const val ON_ROLE_CHANGE_REQUEST = "on-role-change-request"
    const val ON_PEER_UPDATE = "on-peer-update"
    const val ON_CONNECTION_QUALITY_UPDATE = "on-connection-quality-update"
    /**
     * The value names a leave request, not a leave itself; PEER_LEAVE holds the separate
     * on-peer-leave value.
     */
    const val ON_PEER_REMOVED = "on-peer-leave-request"
    const val ON_TRACK_UPDATE_REQUEST = "on-track-update-request"
    const val ON_CHANGE_TRACK_MUTE_REQUEST = "on-change-track-mute-state-request"

    /**
     * RTMP, HLS and recording each have a start and a stop value; polls also add a stats value.
     */
    const val ON_RTMP_START = "on-rtmp-start"
    const val ON_RTMP_STOP = "on-rtmp-stop"
    const val ON_HLS_START = "on-hls-start"
    const val ON_HLS_STOP = "on-hls-stop"
    const val ON_RECORD_START = "on-record-start"
    const val ON_RECORD_STOP = "on-record-stop"
    const val ON_TRACK_LAYER_UPDATE = "on-track-layer-update"
    const val ROOM_INFO = "room-info"
    const val SESSION_INFO = "session-info"
    const val ON_TRANSCRIPTION_UPDATE = "on-transcription-update"
    const val ON_POLL_START = "on-poll-start"
    const val ON_POLL_STOP = "on-poll-stop"
    const val ON_POLL_STATS = "on-poll-stats"
    const val ON_WHITEBOARD_UPDATE = "on-whiteboard-update"
    const val ON_METADATA_CHANGE = "on-metadata-change"
}
