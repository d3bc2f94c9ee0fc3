/*
 * Translates Android's integer audio focus change codes into the enum that focus callbacks
 * receive.
 */
package live.hms.video.audio

import android.media.AudioManager

/**
 * Audio focus changes as Android's [AudioManager] reports them.
 */
enum class AudioChangeEvent {
    AUDIOFOCUS_GAIN,
    AUDIOFOCUS_LOSS,
    AUDIOFOCUS_LOSS_TRANSIENT,
    AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;

    companion object {
        /**
         * Any code other than the three loss codes, including gain variants and unknown values,
         * becomes AUDIOFOCUS_GAIN.
         */
        internal fun from(focusChange: Int) = when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> AUDIOFOCUS_LOSS
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> AUDIOFOCUS_LOSS_TRANSIENT
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
            else -> AUDIOFOCUS_GAIN
        }
    }
}
