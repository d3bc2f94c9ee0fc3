/*
 * Pairs each event kind with a fixed string in value; every entry except PREVIEW_CALL and
 * JOIN_CALL maps to a name ending in _time.
 */
package live.hms.video.sdk.models

/* Enum class for storing various action types */
enum class EVENT_TYPE(val value: String) {
    PREVIEW_CALL("preview"),
    LOCAL_AUDIO_TRACK("local_audio_track_time"),
    LOCAL_VIDEO_TRACK("local_video_track_time"),
    INIT_CALL("init_response_time"),
    POLICY_CHANGE("on-policy-change_time"),
    WEB_SOCKET_CONNECT_TIME("ws_connect_time"),
    JOIN_CALL("join")
}
