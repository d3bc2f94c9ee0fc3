/*
 * Recording states an entry can hold; Gson matches JSON strings to these exact lowercase names.
 */
package live.hms.video.sdk.peerlist.models

enum class HMSRecordingStates {

    initialised,
    started,
    stopped,
    failed
}
