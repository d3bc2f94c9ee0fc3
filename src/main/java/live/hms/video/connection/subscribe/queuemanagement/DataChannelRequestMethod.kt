/*
 * Pairs each request kind with a lowercase, hyphenated method string.
 */
package live.hms.video.connection.subscribe.queuemanagement

internal enum class DataChannelRequestMethod(val method:String) {
    PREFER_VIDEO_TRACK_STATE("prefer-video-track-state"),
    PREFER_AUDIO_TRACK_STATE("prefer-audio-track-state");
}
