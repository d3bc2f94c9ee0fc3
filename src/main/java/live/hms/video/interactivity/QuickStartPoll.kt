/*
 * Creates, fills and starts a poll from an HMSPollBuilder in three network steps. It stops at the
 * first failure and passes that exception to the listener, and only the start step can reach
 * onSuccess.
 */
package live.hms.video.interactivity

import live.hms.video.error.HMSException
import live.hms.video.polls.HMSPollBuilder
import live.hms.video.polls.models.question.HmsPollQuestionSettingContainer
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.signal.jsonrpc.models.HMSParams

internal suspend fun HmsInteractivityCenter.runQuickStartPoll(
    listener: HMSActionResultListener,
    builder: HMSPollBuilder,
) {
    // Create a poll with poll params.
    val result = runCatching { pollCreate(getParams(builder)) }
    if (result.isFailure) {
        listener.onError(result.exceptionOrNull() as HMSException)
        return
    }
    // The failure check above guarantees a value here, and the new poll's id links the question
    // and start calls.
    val createdPoll = result.getOrNull()!!

    // Add questions
    val questionResult = kotlin.runCatching {
        addQuestion(
            HMSParams.PollQuestionsSet(questions = builder.questions.orEmpty().map {
                HmsPollQuestionSettingContainer(it)
            }, pollId = createdPoll.pollId)
        )
    }
    if (questionResult.isFailure) {
        listener.onError(questionResult.exceptionOrNull() as HMSException)
        return
    }

    // Start poll
    runNetworkOperationSafely(createdPoll.pollId, startPoll, listener)
}
