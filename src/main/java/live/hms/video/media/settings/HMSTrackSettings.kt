package live.hms.video.media.settings

import live.hms.video.error.ErrorFactory
import live.hms.video.events.IAnalyticsPropertiesProvider

/**
 * This is the place of storing all the settings related to the track. These settings are all the
 * related to quality, that is, resolutions, codec, bitrates, etc.
 * @property videoSettings Video quality settings of your video feed i.e. different bitrates and resolutions. Default value is settings for QVGA.
 * @property audioSettings Audio quality settings regarding your audio feed.
 * @property simulcast Whether to publish simulcast
 */
class HMSTrackSettings private constructor(
    val videoSettings: HMSVideoTrackSettings?,
    val audioSettings: HMSAudioTrackSettings?,
    val simulcast: Boolean
) : IAnalyticsPropertiesProvider {

    override fun toAnalyticsProperties(): HashMap<String, Any> {
        // The enabled flags are always present, even when the matching settings are absent, so
        // both tracks can be reported as off.
        val properties = hashMapOf<String, Any>("audio_enabled" to (audioSettings != null), "video_enabled" to (videoSettings != null))
        if (audioSettings != null) {
            // Audio keys go in before video keys, so a key both maps share ends up with the video
            // value.
            properties.putAll(audioSettings.toAnalyticsProperties())
        }
        if (videoSettings != null) {
            properties.putAll(videoSettings.toAnalyticsProperties())
        }
        return properties
    }

    class Builder {
        /**
         * Both defaults are non-null, so build succeeds unless a caller clears both explicitly.
         */
        private var video: HMSVideoTrackSettings? = DefaultVideoSettings.QVGA
        private var audio: HMSAudioTrackSettings? = HMSAudioTrackSettings.Builder().build()
        private var simulcast: Boolean = false

        fun video(video: HMSVideoTrackSettings?): Builder {
            this.video = video
            return this
        }

        fun simulcast(enabled: Boolean): Builder {
            this.simulcast = enabled
            return this
        }

        fun audio(audio: HMSAudioTrackSettings?): Builder {
            this.audio = audio
            return this
        }

        /**
         * @throws [TracksErrors.NothingToReturn] when both [HMSTrackSettings.videoSettings] and [HMSTrackSettings.audioSettings] are null.
         * @throws [TracksErrors.InvalidVideoSettings] when [HMSTrackSettings.videoSettings] is null and simulcast is true.
         */
        fun build(): HMSTrackSettings {
            // Audio-only and video-only settings are allowed, but at least one must remain.
            if (video == null && audio == null) {
                throw ErrorFactory.TracksErrors.NothingToReturn(ErrorFactory.Action.TRACK)
            } else if ((video == null) && (simulcast)) {
                throw ErrorFactory.TracksErrors.InvalidVideoSettings(ErrorFactory.Action.TRACK)
            }

            return HMSTrackSettings(video, audio, simulcast)
        }
    }
}
