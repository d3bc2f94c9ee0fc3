package live.hms.video.sdk

import live.hms.video.sdk.models.HMSSpeaker

/**
 * Use this listener to get all the audio levels
 */
interface HMSAudioListener {

    /**
     * This function is called with the audio levels and the peers we are listening to.
     */
    fun onAudioLevelUpdate(speakers: Array<HMSSpeaker>)
}
