package live.hms.video.media.tracks

/**
 * Common interface that any local audio/ video track should implement
 * for updating their properties
 *
 */
interface HMSLocalTrack {

    /**
     * Implementations may notify remote peers, not just store the value.
     */
    fun setDescription(value: String)

    /**
     * Implementations may skip the work when the state is unchanged.
     */
    fun setMute(value: Boolean)
}
