/*
 * Lowercase recording states that toHMSRecordingState maps onto HMSRecordingState; because the
 * when has no else branch, a new constant will not compile until it is mapped.
 */
package live.hms.video.sdk.peerlist.models

import live.hms.video.sdk.models.enums.HMSRecordingState

enum class BeamRecordingStates {
    none, initialised, paused, resumed, started, stopped, failed;

    fun toHMSRecordingState(): HMSRecordingState {
        return when(this) {
            none -> HMSRecordingState.NONE
            // This is the only case whose name changes: initialised becomes STARTING, and every
            // other case keeps its name.
            initialised -> HMSRecordingState.STARTING
            paused -> HMSRecordingState.PAUSED
            resumed -> HMSRecordingState.RESUMED
            started -> HMSRecordingState.STARTED
            stopped -> HMSRecordingState.STOPPED
            failed -> HMSRecordingState.FAILED
        }
    }
}
