/*
 * Holds the string keys and values of WebRTC media constraints, and builds the constraint sets for
 * the publish offer, an ICE-restart publish offer, the subscribe answer and the local audio track.
 * Each builder returns a new MediaConstraints on every call, so a caller can add entries to one
 * without changing the others. Entries go into either the mandatory or the optional list depending
 * on how strictly they must be applied.
 */
package live.hms.video.factories

import org.webrtc.MediaConstraints

/** Class for creating a MediaConstraints. */
object MediaConstraintsFactory {

    /**
     * Values are strings rather than booleans because MediaConstraints.KeyValuePair takes a string
     * key and a string value.
     */
    const val kValueTrue = "true"
    const val kValueFalse = "false"

    // Constraints keys.
    const val kGoogEchoCancellation = "googEchoCancellation"
    const val kAutoGainControl = "googAutoGainControl"
    const val kExperimentalAutoGainControl = "googAutoGainControl2"
    const val kNoiseSuppression = "googNoiseSuppression"
    const val kExperimentalNoiseSuppression = "googNoiseSuppression2"
    const val kHighpassFilter = "googHighpassFilter"
    const val kTypingNoiseDetection = "googTypingNoiseDetection"
    const val kAudioMirroring = "googAudioMirroring"
    const val kAudioNetworkAdaptorConfig = "googAudioNetworkAdaptorConfig"

    const val kOfferToReceiveAudio = "OfferToReceiveAudio"
    const val kOfferToReceiveVideo = "OfferToReceiveVideo"
    const val kVoiceActivityDetection = "VoiceActivityDetection"
    const val kIceRestart = "IceRestart"
    const val kUseRtpMux = "googUseRtpMUX"

    const val kEnableDtlsSrtp = "DtlsSrtpKeyAgreement"
    const val kEnableRtpDataChannels = "RtpDataChannels"
    const val kEnableDscp = "googDscp"
    const val kEnableIPv6 = "googIPv6"
    const val kEnableVideoSuspendBelowMinBitrate = "googSuspendBelowMinBitrate"
    const val kCombinedAudioVideoBwe = "googCombinedAudioVideoBwe"
    const val kScreencastMinBitrate = "googScreencastMinBitrate"
    const val kCpuOveruseDetection = "googCpuOveruseDetection"
    const val kRawPacketizationForVideoEnabled = "googRawPacketizationForVideoEnabled"
    const val kNumSimulcastLayers = "googNumSimulcastLayers"

    /**
     * Shorthand so that each constraint line reads as a key followed by its value.
     */
    private fun kv(key: String, value: String) = MediaConstraints.KeyValuePair(key, value)

    // Construct SDP media constraints for the Publish
    fun makePublishOfferConstraints() = MediaConstraints().apply {
        // Mandatory entries must be satisfied, unlike optional ones; with both receive flags
        // false, the offer does not ask for incoming audio or video.
        mandatory.add(kv(kOfferToReceiveAudio, kValueFalse))
        mandatory.add(kv(kOfferToReceiveVideo, kValueFalse))
    }

    // Construct SDP media constraints for the Publish
    fun makeIceRestartPublishOfferConstraints() = MediaConstraints().apply {
        // These receive flags match the plain publish offer, and only the ice restart entry
        // differs, so a change to one set usually belongs in the other too.
        mandatory.add(kv(kOfferToReceiveAudio, kValueFalse))
        mandatory.add(kv(kOfferToReceiveVideo, kValueFalse))
        // enable ice restart
        mandatory.add(kv(kIceRestart,kValueTrue))
    }

    // Construct SDP media constraints for the Subscribe
    fun makeSubscribeAnswerConstraints() = MediaConstraints().apply {
        mandatory.add(kv(kOfferToReceiveAudio, kValueFalse))
        mandatory.add(kv(kOfferToReceiveVideo, kValueFalse))
    }


    // Construct media constraints for local audio track
    fun makeLocalAudioTrackConstraints() = MediaConstraints().apply {
        // Optional entries are hints that the audio source may ignore, so noise suppression and
        // echo cancellation are requested but not guaranteed.
        optional.add(kv(kNoiseSuppression, kValueTrue))
        optional.add(kv(kGoogEchoCancellation, kValueTrue))
    }
}
