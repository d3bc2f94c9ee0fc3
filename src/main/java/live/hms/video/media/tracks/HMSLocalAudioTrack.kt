package live.hms.video.media.tracks

import kotlinx.coroutines.launch
import live.hms.video.error.ErrorFactory
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.streams.HMSLocalStream
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSCoroutineScope
import org.webrtc.AudioTrack
import org.webrtc.RtpParameters.Encoding
import org.webrtc.RtpTransceiver

/**
 * Encapsulation of the local audio track abstracts
 * audio stream itself, local operations.
 *
 * Prefer using the [setSettings] to update the settings
 * in a single call, when changing multiple track settings
 *
 * Setting [volume] is the only exception , since it's
 * a single operation on native track instance, it can be
 * used directly.
 *
 * @property stream related [HMSLocalStream]
 * @constructor
 *
 * @param nativeTrack
 * @property settings
 */
class HMSLocalAudioTrack internal constructor(override val stream: HMSLocalStream,
                                              track: AudioTrack,
                                              settings: HMSAudioTrackSettings,
                                              source: String) : HMSAudioTrack(stream, track, source), HMSLocalTrack {

    internal var signal: ISignal? = null
    internal var transceiver: RtpTransceiver? = null
    internal var sendLocalUpdate: ((HMSLocalTrack) -> Unit)? = null

    /**
     * @suppress
     */
    var settings: HMSAudioTrackSettings = settings
        private set

    init {
        this.stream.tracks.add(this)
        (nativeTrack as AudioTrack).setVolume(settings.volume)
    }

    /**
     * Track volume, applied directly on the native track.
     *
     * @property [volume]
     */
    var volume : Double = settings.volume
        set(value) {
            (nativeTrack as AudioTrack).setVolume(value)
            field = value
        }

    /**
     * Update track configuration with validation.
     * Call to this would be validated and returned/
     *  @exception ErrorFactory.TracksErrors.CodecChangeNotPermitted
     * */
    suspend fun setSettings(newSettings: HMSAudioTrackSettings) {
        // A bitrate change is pushed to the sender only when the codec is unchanged, a transceiver
        // exists and the value differs; otherwise only volume and stored settings update.
        if (this.settings.codec == newSettings.codec &&
            this.transceiver != null &&
            newSettings.maxBitrate != this.settings.maxBitrate) {
                val audioEncoding = Encoding(null,true,null);
                audioEncoding.bitratePriority = 2.0;
                // maxBitrate is taken as kbps, so 32 becomes 32000 bps.
                audioEncoding.maxBitrateBps = newSettings.maxBitrate * 1000;
                this.transceiver!!.sender.apply {
                    val parameters = parameters
                    // Existing encodings are replaced by this single one rather than edited in
                    // place.
                    parameters.encodings.clear()
                    parameters.encodings.add(audioEncoding)
                    // The fetched parameters object must be passed back, since edits to it take
                    // effect only through setParameters.
                    setParameters(parameters)
                }
        } else if(this.settings.codec != newSettings.codec) {
            // Thrown before volume or settings change, so a rejected call leaves the track
            // untouched.
            throw ErrorFactory.TracksErrors.CodecChangeNotPermitted(ErrorFactory.Action.TRACK,"Cannot change from ${this.settings.codec} to ${newSettings.codec} for " + this)
        }

        this.volume = newSettings.volume
        // Stored last so the comparisons above still see the previous settings.
        this.settings = newSettings
    }

    override fun setDescription(value: String) {
        description = value
        this.signal?.trackUpdate(listOf(
            HMSNotifications.Track.from(this)
        ))

    }

    /**
     * Change [isMute].
     * This controls sending audio.
     *
     * @param value
     */
    override fun setMute(value: Boolean) {
        // Repeating the current state returns early, so no duplicate signal update or callback is
        // sent.
        if(this.isMute == value) return
        isMute = value

        // isMute flips at once, while enabling the native track and notifying run later on the
        // coroutine scope.
        HMSCoroutineScope.launch {
            setEnabled(!value)
            this@HMSLocalAudioTrack.signal?.trackUpdate(listOf(
                HMSNotifications.Track.from(this@HMSLocalAudioTrack)
            ))
            // Runs after the signal update, and is skipped if no callback has been set.
            sendLocalUpdate?.invoke(this@HMSLocalAudioTrack)
        }

    }



    override fun toString(): String {
        return "HMSLocalAudioTrack{" +
                "trackId=" + trackId +
                ", isEnabled=" + isEnabled() +
                ", settings=" + settings +
                '}'
    }
}
