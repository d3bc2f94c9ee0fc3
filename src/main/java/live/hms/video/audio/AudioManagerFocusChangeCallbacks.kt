package live.hms.video.audio

/**
 * Told of every audio focus change while the audio manager holds focus.
 */
interface AudioManagerFocusChangeCallbacks {
    /**
     * Gets the mapped event; unknown codes arrive as AUDIOFOCUS_GAIN.
     */
    fun onAudioFocusChange(event: AudioChangeEvent)
}
