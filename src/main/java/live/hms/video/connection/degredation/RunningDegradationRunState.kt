package live.hms.video.connection.degredation

import live.hms.video.sdk.managers.DegradationRunState

/**
 * Always reports the degradation run state as running.
 */
internal object RunningDegradationRunState : () -> DegradationRunState {
    /**
     * Fixed answer, for callers that need a run state but never pause degradation.
     */
    override fun invoke(): DegradationRunState {
        return DegradationRunState.RUNNING
    }
}
