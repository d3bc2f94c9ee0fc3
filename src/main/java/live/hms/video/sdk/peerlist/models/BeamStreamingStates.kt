/*
 * Lowercase streaming states that an exhaustive when maps one to one onto HMSStreamingState.
 */
package live.hms.video.sdk.peerlist.models

import live.hms.video.sdk.models.enums.HMSStreamingState

enum class BeamStreamingStates {
    none, initialised, started, stopped, failed;

    fun toHMSStreamingState(): HMSStreamingState {
        return when(this) {
            none -> HMSStreamingState.NONE
            // initialised is the one case whose name changes, becoming STARTING.
            initialised -> HMSStreamingState.STARTING
            started -> HMSStreamingState.STARTED
            stopped -> HMSStreamingState.STOPPED
            failed -> HMSStreamingState.FAILED
        }
    }
}
