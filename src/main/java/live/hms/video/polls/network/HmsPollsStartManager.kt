/*
 * Handles a poll-start notification on a background coroutine: each poll's questions are fetched
 * in turn, and those that load become HmsPolls in the STARTED state. For each such poll, the local
 * peer's own responses are requested and awaited before the poll update listener is told the poll
 * started. Polls whose question fetch fails are logged and dropped. The remaining polls go to the
 * interactivity center as one list after the loop.
 */
package live.hms.video.polls.network

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.polls.models.HMSPollUpdateType
import live.hms.video.polls.models.HmsPoll
import live.hms.video.polls.models.HmsPollState
import live.hms.video.polls.models.network.HMSPollQuestionResponse
import live.hms.video.sdk.HmsTypedActionResultListener
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.IManager
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

/**
 * Initializes and pushes all poll meta data and Poll question meta data, meant to be called
 * when we first init a Poll.
 */
internal class HmsPollsStartManager(
    override val store: SDKStore,
    private val getAllPollQuestions: suspend (pollId: String) -> QuestionContainer
) : IManager<HMSNotifications.OnPollStart> {

    val TAG = "HmsPollsManager"

    override fun manage(params: HMSNotifications.OnPollStart): List<SDKUpdate> {
        HMSCoroutineScope.launch {
            val validPolls = mutableListOf<HmsPoll>()

            params.polls.forEach {
                // Suspends until this poll's questions arrive, so polls are fetched one after
                // another, not in parallel.
                val pollQuestions = getAllPollQuestions(it.pollId)
                Log.d(TAG, "PreGet $pollQuestions")
                // Turns the callback-based responses request into something the coroutine can wait
                // on; the success callback completes it with true and the error callback with
                // false.
                val deferred = CompletableDeferred<Boolean>()
                if(pollQuestions.isSuccess) {
                    // Fetch the local peer's own responses before announcing the poll
                    val aPoll = HmsPoll(it, pollQuestions.questions, store, HmsPollState.STARTED)

                    store.hmsInteractivityCenter?.getResponses(aPoll, offset = 0, count = 50, ownResponsesOnly = true, object: HmsTypedActionResultListener<List<HMSPollQuestionResponse>> {
                        override fun onSuccess(result: List<HMSPollQuestionResponse>) {
                            HMSLogger.d(TAG, "Fetched my responses for $aPoll")
                            deferred.complete(true)
                        }

                        override fun onError(error: HMSException) {
                            Log.e(TAG, "Error while fetching responses of $aPoll")
                            deferred.complete(false)
                        }

                    })
                    // Waits for either callback, so the started update comes after the responses
                    // request returns; the Boolean is not read, so an error still lets the poll be
                    // announced and kept.
                    deferred.await()
                    Log.d(TAG, "Success sending poll $aPoll")
                    store.hmsInteractivityCenter?.pollUpdateListener?.onPollUpdate(aPoll,
                        HMSPollUpdateType.started)
                    validPolls.add(aPoll)
                } else {
                    // Handle failed poll
                    Log.d(TAG, "Failure ${pollQuestions.exceptionOrNull()}")
                }
            }
            // Runs once, after every poll is handled, and passes only the polls whose questions
            // loaded; if none loaded, the list is empty.
            this@HmsPollsStartManager.store.hmsInteractivityCenter?.updatePollsList(validPolls)
        }

        // Returns at once, before the coroutine finishes, so this manager produces no synchronous
        // SDK updates.
        return emptyList()
    }

}
