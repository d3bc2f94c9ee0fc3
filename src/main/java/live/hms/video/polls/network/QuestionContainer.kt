/*
 * Carries fetched poll questions or a failure; success only means error is null, so questions may
 * still be null.
 */
package live.hms.video.polls.network

import live.hms.video.polls.models.question.HMSPollQuestion

internal data class QuestionContainer(
    val questions: List<HMSPollQuestion>? = null,
    val error: Throwable? = null
) {
    val isSuccess: Boolean = error == null

    fun exceptionOrNull(): Throwable? {
        return error
    }
}
