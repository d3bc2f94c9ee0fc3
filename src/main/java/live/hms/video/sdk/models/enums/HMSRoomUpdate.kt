package live.hms.video.sdk.models.enums

/**
 * Each update names which part of the room changed, so listeners can refresh only that part.
 */
enum class HMSRoomUpdate {
    ROOM_MUTED,
    ROOM_UNMUTED,
    SERVER_RECORDING_STATE_UPDATED,
    RTMP_STREAMING_STATE_UPDATED,
    HLS_STREAMING_STATE_UPDATED,
    HLS_RECORDING_STATE_UPDATED,

    /**
     * [HMSRecordingState] has a browser field.
     */
    BROWSER_RECORDING_STATE_UPDATED,

    /**
     * These values are signalled without a payload type of their own, so read the current value
     * from the room.
     */
    ROOM_NAME_UPDATED,

    ROOM_PEER_COUNT_UPDATED,

    /**
     * Room ID updated, please decode it again to find the updated values.
     */
    ROOM_ID_UPDATED,

    /**
     * The room's transcriptions changed; read them from the room.
     */
    TRANSCRIPTIONS_UPDATED,
}
