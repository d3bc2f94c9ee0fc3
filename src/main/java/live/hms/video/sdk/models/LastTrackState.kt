/*
 * Snapshot of local video and audio mute flags, screen-share publishing state and camera facing.
 */
package live.hms.video.sdk.models

import live.hms.video.media.settings.HMSVideoTrackSettings

data class LastTrackState(
    val isLocalVideoMuted: Boolean,
    val isLocalAudioMuted: Boolean,
    val isScreenSharePublished: Boolean,
    val isCameraFacing: HMSVideoTrackSettings.CameraFacing
)
