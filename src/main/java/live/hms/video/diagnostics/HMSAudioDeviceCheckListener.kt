package live.hms.video.diagnostics

import live.hms.video.error.HMSException

/**
 * This interface provides an update to listeners about the audio device status and audio input level.
 */
interface HMSAudioDeviceCheckListener {
    /**
     * Triggered when the audio device check succeeds.
     */
    fun onSuccess()

    /**
     * Triggered when the audio input level changes
     *
     * @param decibel the audio input level in decibel
     */
    fun onAudioLevelChanged(decibel: Int) {
        // Default empty implementation
    }

    /**
     * Triggered when the audio device check fails.
     *
     * @param error an instance of [HMSException]
     */
    fun onError(error: HMSException)
}
