/*
 * Runs a room's polls and its whiteboard by calling injected suspend network functions on a shared
 * coroutine scope and reporting the outcome to listener callbacks. Known polls live in one local
 * list. Server replies, sent answers and incoming stats or stop notifications edit that list in
 * place and fire pollUpdateListener for stops and result changes. Whiteboard state is held in
 * currentWhiteBoard and currentWhiteBoardState, and both startWhiteboard and the notification
 * handler write them. A whiteboard listener update fires only when currentWhiteBoardState actually
 * changes. Most poll operations check the transport state before they touch the network, and
 * close() clears the polls and the whiteboard fields.
 */
package live.hms.video.interactivity

import android.annotation.SuppressLint
import android.util.Log
import androidx.annotation.IntRange
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.polls.HMSPollBuilder
import live.hms.video.polls.HMSPollResponseBuilder
import live.hms.video.polls.models.HMSPollUpdateType
import live.hms.video.polls.models.HmsPoll
import live.hms.video.polls.models.HmsPollCreationParams
import live.hms.video.polls.models.HmsPollState
import live.hms.video.polls.models.answer.HmsPollAnswer
import live.hms.video.polls.models.answer.PollAnswerResponse
import live.hms.video.polls.models.network.HMSPollQuestionResponse
import live.hms.video.polls.models.question.HMSPollQuestion
import live.hms.video.polls.models.question.HmsPollQuestionSettingContainer
import live.hms.video.polls.network.PollCreateResponse
import live.hms.video.polls.network.PollGetResponsesReply
import live.hms.video.polls.network.PollLeaderboardResponse
import live.hms.video.polls.network.PollListResponse
import live.hms.video.polls.network.PollResultsDisplay
import live.hms.video.polls.network.PollResultsResponse
import live.hms.video.polls.network.QuestionContainer
import live.hms.video.polls.network.SetQuestionsResponse
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HmsTypedActionResultListener
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.whiteboard.HMSWhiteboard
import live.hms.video.whiteboard.HMSWhiteboardUpdate
import live.hms.video.whiteboard.HMSWhiteboardUpdateListener
import live.hms.video.whiteboard.State
import live.hms.video.whiteboard.network.HMSCreateWhiteBoardResponse
import live.hms.video.whiteboard.network.HMSGetWhiteBoardResponse

private const val TAG = "HmsInteractivityCenter"

/**
 * Every network step is an injected suspend function, so this class holds only state and
 * sequencing. getTransportState is read again on each connection check, and isQa picks the
 * whiteboard host in formatWhiteBoardUrl.
 */
class HmsInteractivityCenter internal constructor(
    internal val pollCreate: suspend (HMSParams.SetPollParams)->PollCreateResponse,
    internal val addQuestion: suspend (HMSParams.PollQuestionsSet)->SetQuestionsResponse,
    internal val startPoll: suspend (String)->Unit,
    private val stopPoll: suspend (String)->Unit,
    private val sendAnswers: suspend (HMSPollResponseBuilder)->PollAnswerResponse,
    private val getResponsesInternal: suspend (HMSParams.PollResponsesQuery)->PollGetResponsesReply,
    private val getPollResults: suspend (String)-> PollResultsResponse,
    private val getLeaderboard: suspend (HMSParams.PollLeaderboardQuery)-> PollLeaderboardResponse,
    private val getAllPollQuestions: suspend (String)-> QuestionContainer,
    private val pollGetList: suspend (HmsPollState,Int,String?)-> PollListResponse,
    private val createWhiteBoard: suspend (HMSParams.Options)-> HMSCreateWhiteBoardResponse,
    internal val getWhiteBoard: suspend (String)-> HMSGetWhiteBoardResponse,
    private val getTransportState: ()->TransportState,
    internal val sdkStore: SDKStore,
    private val isQa:()->Boolean
    ) {

    /**
     * Launches op on HMSCoroutineScope, drops its result and switches to Dispatchers.Main before
     * calling the listener. Only HMSException becomes onError; any other throwable from op is not
     * caught here.
     */
    private fun <T, R> runNetworkOperationSafely(
        data: T,
        op: suspend (T)-> R,
        completion: HMSActionResultListener
    ) {
        HMSCoroutineScope.launch {
            try {
                op(data)
                withContext(Dispatchers.Main) {
                    completion.onSuccess()
                }
            } catch (e: HMSException) {
                withContext(Dispatchers.Main) {
                    completion.onError(e)
                }
            }
        }
    }

    /**
     * Typed variant of the helper above. The value returned by op is passed to onSuccess, so a
     * lambda given as op both does local bookkeeping and chooses what the caller receives.
     */
    private fun <T, R> runNetworkOperationSafely(
        data: T,
        op: suspend (T)-> R,
        completion: HmsTypedActionResultListener<R>
    ) {
        HMSCoroutineScope.launch {
            try {
                val response = op(data)
                withContext(Dispatchers.Main) {
                    completion.onSuccess(response)
                }
            } catch (e: HMSException) {
                withContext(Dispatchers.Main) {
                    completion.onError(e)
                }
            }
        }
    }

    /**
     * Only Failed and Disconnected count as not joined, and every other TransportState passes. The
     * check throws instead of reporting, so each caller wraps it in try/catch and forwards the
     * exception to its completion.
     */
    private fun throwErrorIfNotConnected() {
        val transportState = getTransportState()
        if (transportState == TransportState.Failed ||
            transportState == TransportState.Disconnected
        ) {
            throw ErrorFactory.GenericErrors.NotConnected(
                action = ErrorFactory.Action.NONE,
                description = "User not joined."
            )
        }
    }


    /**
     * The single store of known polls. polls below is this same list instance typed as read-only,
     * so it reflects every later add, clear or in-place field change.
     */
    private val _polls: MutableList<HmsPoll> = mutableListOf()
    /**
     * Polls in the room
     */
    val polls: List<HmsPoll> = _polls

    /**
     * PollUpdateListener
     * @see [HmsPollUpdateListener]
     */
    var pollUpdateListener: HmsPollUpdateListener? = null

    /**
     * Quickly start a poll
     * @param poll [HMSPollBuilder]
     * @see [HMSPollBuilder]
     */
    fun quickStartPoll(
        poll: HMSPollBuilder,
        completion: HMSActionResultListener
    ) {
        // The connection check runs synchronously and fails through this catch; failures inside
        // the launched coroutine go to completion.onError through the catch inside it.
        try {
            throwErrorIfNotConnected()
            HMSCoroutineScope.launch {
                try {
                    // The questions are removed from the builder so that pollCreate sends the poll
                    // alone; they go out afterwards through addQuestion. This mutates the caller's
                    // builder, so passing the same builder again sends an empty question list.
                    val questions = poll.questions ?: emptyList()
                    poll.questions = null

                    val params = getParams(poll)

                    val pollCreateResponse = pollCreate.invoke(params)
                    // Questions are attached only when creation returned a non-empty pollId (a failed
                    // creation throws from pollCreate); otherwise a generic POLL error is thrown inside
                    // the coroutine.
                    if (!pollCreateResponse.pollId.isNullOrEmpty()) {
                        addQuestion.invoke(
                            HMSParams.PollQuestionsSet(pollCreateResponse.pollId, questions.map { HmsPollQuestionSettingContainer(it) })
                        )
                    } else {
                        // Caught inside the coroutine, so completion.onError is called for a failed
                        // creation too.
                        throw (ErrorFactory.GenericErrors.Unknown(
                                ErrorFactory.Action.POLL,
                                "Could not set up poll",
                                null
                            ))
                    }

                    // pollId is known to be non-empty here because of the check above. The poll is
                    // started only after its questions are stored.
                    startPoll.invoke(pollCreateResponse.pollId)

                    // Unlike runNetworkOperationSafely, this path calls the listener on the
                    // scope's thread and does not switch to Main.
                    completion.onSuccess()
                } catch (e: HMSException) {
                    completion.onError(e)
                }
            }
        } catch (e: HMSException) {
            completion.onError(e)
        }
    }

    /**
     * Stop a poll
     * @param poll to be stopped
     */
    fun stop(
        poll: HmsPoll,
        completion: HMSActionResultListener
    ) {
        try {
            throwErrorIfNotConnected()
            // Only sends the stop request. The local poll's state changes when updatePollsStopped
            // is called with the matching id.
            runNetworkOperationSafely(poll.pollId, stopPoll, completion)
        } catch (e: HMSException) {
            completion.onError(e)
        }
    }

    /**
     * Abstraction layer to handle sending responses
     * - updates the local states
     * @param response Poll response builder
     * @see HMSPollResponseBuilder
     * @param completion Completion handler
     */
    fun add(
        response: HMSPollResponseBuilder,
        completion: HmsTypedActionResultListener<PollAnswerResponse>
    ) {
        try {
            throwErrorIfNotConnected()
            // Wraps the caller's listener so that sent answers are recorded locally before the
            // caller's onSuccess runs. Errors pass straight through.
            runNetworkOperationSafely(response, sendAnswers, object :
                HmsTypedActionResultListener<PollAnswerResponse> {
                override fun onSuccess(result: PollAnswerResponse) {
                    // The poll is looked up in _polls by id rather than taken from
                    // response.hmsPoll. If the poll is not in the list, nothing is recorded, but
                    // the caller still gets onSuccess.
                    val poll = _polls.firstOrNull {
                        it.pollId == response.hmsPoll.pollId
                    }
                    val questions = poll?.questions
                    questions?.let {
                        response.allAnswers.forEach { answer ->
                            val correspondingQuestion = questions.firstOrNull {
                                it.questionID == answer.questionId
                            }
                            // An answer whose questionId matches no question, or a question with
                            // null myResponses, is skipped. Sending the same answer twice appends
                            // it twice.
                            correspondingQuestion?.myResponses?.add(answer)
                        }
                    }
                    completion.onSuccess(result)
                }

                override fun onError(error: HMSException) {
                    completion.onError(error)
                }
            })

        } catch (e: HMSException) {
            completion.onError(e)
        }
    }

    /**
     * Get all your responses to the given poll
     * @param poll Poll to get responses from
     * @param offset the pagination offset
     * @param count the pagination count
     * @param ownResponsesOnly fetch own responses only
     * @param completion callback with the data
     */
    fun getResponses(
        poll: HmsPoll,
        offset: Int = 0,
        @IntRange(from = 1, to = 50) count: Int = 50,
        ownResponsesOnly: Boolean,
        completion: HmsTypedActionResultListener<List<HMSPollQuestionResponse>>
    ) {
        try {
            throwErrorIfNotConnected()

            // offset and count are passed through as given. The 1..50 range on count is only an
            // annotation and is not enforced here.
            val params = HMSParams.PollResponsesQuery(
                pollId = poll.pollId,
                own = ownResponsesOnly,
                offset = offset,
                count = count
            )
            runNetworkOperationSafely(params, { query ->
                val response = getResponsesInternal(query)
                val localPeer = sdkStore.localPeer
                // A response counts as the local peer's own when either the peer id or the
                // customer user id matches.
                response.responses.forEach { singleResponse ->
                    if (singleResponse.peer.peerid == localPeer?.peerID || singleResponse.peer.userid == localPeer?.customerUserID) {
                        // Add own responses to the matching question
                        poll.questions?.firstOrNull { it.questionID == singleResponse.response.index }
                            ?.let { it.myResponses?.add(HmsPollAnswer(singleResponse.response)) }
                    }
                }
                // The caller receives every returned response, including ones not matched to the
                // local peer.
                response.responses.map { it.response }
            }, completion)
        } catch (e: HMSException) {
            completion.onError(e)
        }
    }

    /**
     * @param poll Poll to get stats
     * @param completion the completion block with the result
     */
    fun getPollResults(
        poll: HmsPoll,
        completion: HmsTypedActionResultListener<HmsPoll>
    ) {
        try {
            throwErrorIfNotConnected()
            runNetworkOperationSafely(poll.pollId, { pollId ->
                val result = getPollResults.invoke(pollId)
                // Merges the fetched counts and per-question stats into the _polls entry. This can
                // fire a resultsupdated event before the caller's onSuccess.
                updatePollStats(
                    listOf(HMSNotifications.PollStats(result.pollId, result.question)),
                    result.totalResponses, result.votingUsers, result.totalDistinctUsers
                )
                // Returns the updated entry from _polls, not the argument. A poll missing from the
                // list ends in PollNotFound through onError, even though the server returned
                // results.
                _polls.firstOrNull { it.pollId == result.pollId }
                    ?: throw ErrorFactory.GenericErrors.PollNotFound()
            }, completion)
        } catch (e: HMSException) {
            completion.onError(e)
        }
    }


    /**
     * Get top responses
     * @param pollId  pollId of the poll
     * @param count Top N Leaders
     * @param startIndex requires offset from data
     * @param includeCurrentPeer include current peer, if peer is not top N leaders
     * @param completion the completion block with the result for leaderboard response
     */
    fun fetchLeaderboard(
        pollId: String,
        count: Long = 50,
        startIndex: Long = 0,
        includeCurrentPeer: Boolean = false,
        completion: HmsTypedActionResultListener<PollLeaderboardResponse>
    ) {
        // Builds the query and hands it straight to getLeaderboard. count and startIndex are sent
        // unchanged.
        val params = HMSParams.PollLeaderboardQuery(
            pollId,
            count = count,
            startIndex = startIndex,
            includeCurrentPeer = includeCurrentPeer
        )
        runNetworkOperationSafely(params, getLeaderboard, completion)
    }

    /**
     * Fetch questions for the given poll
     */
    fun fetchPollQuestions(poll: HmsPoll, completion: HmsTypedActionResultListener<List<HMSPollQuestion>>) {
        try {
            throwErrorIfNotConnected()
            HMSCoroutineScope.launch {
                val questionsResponse = getAllPollQuestions(poll.pollId)
                if (questionsResponse.isSuccess) {
                    // The fetched questions are set both on the passed poll and on the matching
                    // entry in polls, which may be the same object. Later answers and stats attach
                    // to these question objects.
                    poll.apply {
                        questions = questionsResponse.questions
                    }
                    val updPoll = polls.firstOrNull { poll.pollId == it.pollId }

                    updPoll?.apply {
                        questions = questionsResponse.questions
                    }
                    // A successful reply with null questions reaches the caller as an empty list.
                    // Both callbacks here run on the scope's thread.
                    completion.onSuccess(questionsResponse.questions ?: emptyList())
                } else {
                    completion.onError(questionsResponse.error as HMSException)
                }
            }
        } catch (e: HMSException) {
            completion.onError(e)
        }
    }


    /**
     * A poll without a title gets a random UUID string as its title. The question list is not part
     * of these params.
     */
    internal suspend fun getParams(poll: HMSPollBuilder) = HMSParams.SetPollParams(
        HmsPollCreationParams(
            pollId = poll.pollId, title = poll.title ?: UUID.randomUUID().toString(),
            duration = poll.duration,
            anonymous = poll.anonymous,
            false,
            false,
            mode = poll.mode,
            vote = poll.rolesThatCanVote,
            responses = poll.rolesThatCanViewResponses,
            category = poll.category
        )
    )

    /**
     * Fetches all polls in the given state from the server
     * @param pollState state of poll
     * @param completion to be populated
     */
    fun fetchPollList(pollState:HmsPollState,completion: HmsTypedActionResultListener<List<HmsPoll>>) {
        val loadQuestions = false
        HMSCoroutineScope.launch {
            try {
            // The check runs inside the coroutine, so NotConnected reaches the caller
            // asynchronously through the catch below.
            throwErrorIfNotConnected()

                // The first page asks for 10 polls and every later page asks for 50 (see
                // getAllPollsRecursively).
                val fetchedInterimPolls: List<HMSNotifications.StartedPolls> = getAllPollsRecursively(
                    pollState = pollState, count = 10, last = null
                )

            val newPolls = fetchedInterimPolls.map {
                // Interim poll contains poll details only
                // we need to fetch questions
                if (loadQuestions) {
                    val questions = getAllPollQuestions(it.pollId)
                    if (questions.isSuccess) HmsPoll(it, questions.questions, sdkStore = sdkStore,pollState)
                    else {
                        completion.onError(questions.error as HMSException)
                        return@launch
                    }
                } else {
                    // Polls from the list carry no questions; fetchPollQuestions fills them in
                    // later.
                    HmsPoll(it, null, sdkStore = sdkStore, state = pollState)
                }
            }
                // Only unknown ids are added. The caller still receives the freshly built objects,
                // and for an already known id these are not the instances held in polls.
                updatePollsList(newPolls)
                completion.onSuccess(newPolls)
            }catch (hmsEx: HMSException){
                completion.onError(hmsEx)
            }
        }
    }

    /**
     * Recursively fetches the polls
     * @param count page size of the first request, later pages request 50
     */
    private suspend fun getAllPollsRecursively(
        pollState: HmsPollState,
        count: Int,
        last: String?,
        polls: List<HMSNotifications.StartedPolls> = emptyList()
    ): MutableList<HMSNotifications.StartedPolls> {
        // Copies the accumulated list so each level appends to its own list, which is then passed
        // down to the next page.
        val allPolls = polls.toMutableList()

        val pollListResponse = pollGetList(pollState, count, last)
        val lastPollId = pollListResponse.polls.lastOrNull()?.pollId
        // An empty last marker means this page is the final one.
        if (pollListResponse.last.isEmpty()) {
            allPolls.addAll(pollListResponse.polls)
            return allPolls
        } else if (lastPollId != null) {
            allPolls.addAll(pollListResponse.polls)
            return getAllPollsRecursively(
                pollState = pollState,
                count = 50,
                last = lastPollId,
                allPolls
            )
        } else {
            // A page with a non-empty last marker but no polls also stops the walk, since there is
            // no id to continue from.
            allPolls.addAll(pollListResponse.polls)
            return allPolls
        }
    }

    internal fun updatePollsStopped(polls: List<HMSNotifications.StoppedPolls>) {
        // Walks only known polls, so stop notifications for ids not in _polls are ignored. Each
        // matched poll gets the stop time, the stopper, the duration and the STOPPED state, then
        // its own stopped event.
        _polls.forEach {poll->
            val stoppedPoll = polls.firstOrNull{
                it.pollId ==poll.pollId
            }
            stoppedPoll?.let {
                poll.apply {
                    this.stoppedAt = stoppedPoll.stoppedAt
                    this._stoppedBy = stoppedPoll.stoppedBy
                    this.duration = stoppedPoll.duration
                    this._state = HmsPollState.STOPPED
                }
                pollUpdateListener?.onPollUpdate(poll,HMSPollUpdateType.stopped)
            }

        }

    }

    /**
     * Duplicate ids are filtered only against polls already held. The set is built before adding,
     * so two entries with the same new id in the incoming list are both added.
     */
    internal fun updatePollsList(polls: List<HmsPoll>) {
        // Only add polls that aren't known yet
        val existingPolls = _polls.map { it.pollId }.toSet()
        _polls.addAll(polls.filter { !existingPolls.contains(it.pollId) })
    }

    /**
     * Resets the poll list, the current whiteboard and the local-start flag. Listeners and
     * currentWhiteBoardState keep their values.
     */
    internal fun close() {
        _polls.clear()
        currentWhiteBoard = null
        localWhiteBoardstart = false
    }

    /**
     * The count arguments are optional. A call that passes only the stats list keeps the counts
     * the poll already had.
     */
    internal fun updatePollStats(
        pollUpdate: List<HMSNotifications.PollStats>,
        totalResponses: Long? = null,
        votingUsers: Long? = null,
        totalDistinctUsers: Long? = null
    ){
        for(update in pollUpdate){
            // Find current poll to update; an unknown or unchanged poll is skipped, not the rest
            val currentPollToUpdate = _polls.firstOrNull { it.pollId ==update.pollId  } ?: continue
            currentPollToUpdate.run {
                // A poll whose questions compare equal to update.questions is left untouched and
                // gets no event.
                if(questions==update.questions){
                    return@run
                }
                // An existing result is copied, and each count is taken from the argument when it
                // is non-null or else kept. Example: a result with totalResponses 5 updated with
                // totalResponses null and votingUsers 3 keeps 5 and sets 3. With no result yet, a
                // new one is built from the arguments, which may be null.
                result = result?.copy(
                    totalResponses = totalResponses ?: currentPollToUpdate.result?.totalResponses,
                    votingUsers = votingUsers ?: currentPollToUpdate.result?.votingUsers,
                    totalDistinctUsers = totalDistinctUsers ?: currentPollToUpdate.result?.totalDistinctUsers,
                    questions = update.questions
                ) ?: PollResultsDisplay(totalResponses, votingUsers, totalDistinctUsers,update.questions)

                // Stats are matched to local questions by index against questionID. A stat for an
                // unknown question is skipped.
                update.questions.forEach {updatedQuestions->
                    currentPollToUpdate.questions?.firstOrNull {
                        it.questionID==updatedQuestions.index
                    }?.let { hmsPollQuestion ->
                        hmsPollQuestion.total = updatedQuestions.attemptedTimes
                        // Vote counts are assigned by position, and a local option with no stat at
                        // its position gets 0. Example: three local options and stat options [4,
                        // 1] give counts 4, 1 and 0. Extra stat entries beyond the local options
                        // are ignored.
                        hmsPollQuestion.options?.forEachIndexed{ index, hmsPollAnswerOption ->
                            hmsPollAnswerOption.voteCount= if((updatedQuestions.options?.size ?: 0) >index){
                                updatedQuestions.options?.get(index) ?: 0L
                            }else 0L
                        }
                    }

                }
                // One resultsupdated event per changed poll, fired after all of its question
                // counts are written.
                pollUpdateListener?.onPollUpdate(currentPollToUpdate,HMSPollUpdateType.resultsupdated)
            }
        }


    }

    // Whiteboard implementation
    internal var whiteBoardUpdateListener: HMSWhiteboardUpdateListener? = null
    /**
     * Written by startWhiteboard, stopWhiteboard, handleWhiteBoardStateNotification and close, and
     * read by each of them to decide whether to create, reuse or rebuild the whiteboard.
     */
    internal var currentWhiteBoard: HMSWhiteboard? = null

    /**
     * Adds listeners for whiteboard updates
     */
    fun setWhiteboardUpdateListener(whiteBoardUpdateListener: HMSWhiteboardUpdateListener?) {
        this.whiteBoardUpdateListener = whiteBoardUpdateListener
    }

    /**
     * Removes listeners for whiteboard updates
     */
    fun removeWhiteboardUpdateListener(whiteBoardUpdateListener: HMSWhiteboardUpdateListener?) {
        // Clears whichever listener is set, whatever argument is passed.
        this.setWhiteboardUpdateListener(null)
    }
    /**
     * Defaulted whiteboard state
     */
    var currentWhiteBoardState : State = State.Stopped

    /**
     * Whether the whiteboard was started locally
     */
    internal var localWhiteBoardstart : Boolean = false

    /**
     * Starts a whiteboard, creating one if none is open yet
     */
    fun startWhiteboard(title: String, completion: HMSActionResultListener) {
        // Nothing is checked before launching, and all results reach completion from the scope's
        // thread.
        var whiteBoardId = ""
        HMSCoroutineScope.launch {
            // Set before any network call. It is reset only by handleWhiteBoardStateNotification
            // and close.
            localWhiteBoardstart = true
            // Create a whiteboard only when none exists
            if (currentWhiteBoard == null) {
                // runCatching catches every throwable here, unlike the poll helpers, so any
                // failure becomes a WHITEBOARD error.
                val createWhiteboardResponse = runCatching {
                    this@HmsInteractivityCenter.createWhiteBoard(
                        getCreateOptionsWithDefaults(HMSParams.Options(title = title))
                    )
                }
                val createWhiteboardId = createWhiteboardResponse.getOrNull()?.id
                // Creation counts as failed on an exception or on a null or empty id. The error
                // message comes from the exception when there is one, or else from the fixed text.
                whiteBoardId = if (createWhiteboardResponse.isSuccess && !createWhiteboardId.isNullOrEmpty()) {
                    createWhiteboardId
                } else {
                    completion.onError(
                        ErrorFactory.GenericErrors.Unknown(
                            ErrorFactory.Action.WHITEBOARD,
                            createWhiteboardResponse.exceptionOrNull()?.message ?: "unable to create white board",
                            createWhiteboardResponse.exceptionOrNull()
                        )
                    )
                    return@launch
                }
            } else {
                // An existing whiteboard is reused by id, even if it is in the Stopped state.
                whiteBoardId = currentWhiteBoard?.id.orEmpty()
            }

            // A second call is still needed after creation, because the address and token that
            // build the URL come from this reply.
            val whiteBoardResponse = runCatching {
                this@HmsInteractivityCenter.getWhiteBoard(whiteBoardId)
            }
            if (whiteBoardResponse.isSuccess) {
                val response = whiteBoardResponse.getOrNull()
                // Missing fields fall back to empty strings, so the whiteboard is built even from
                // an incomplete reply.
                val id = response?.id ?: ""
                val owner = response?.owner ?: ""
                val peerOwner = sdkStore.getPeerByCustomerUserId(owner)
                val whiteBoardUrl = formatWhiteBoardUrl(
                    response?.addr ?: "",
                    response?.token ?: ""
                )

                // Always marked as owned locally and Started, with the title passed in here,
                // whatever owner the server reports.
                currentWhiteBoard = HMSWhiteboard(
                    id = id,
                    title = title,
                    owner = peerOwner,
                    isOwnedLocally = true,
                    url = whiteBoardUrl,
                    state = State.Started
                )

                // The caller's onSuccess runs before the listener's Start update.
                completion.onSuccess()
                // Notify only when the state changes
                if (currentWhiteBoardState != State.Started) {
                    whiteBoardUpdateListener?.onUpdate(
                        HMSWhiteboardUpdate.Start(whiteboard = currentWhiteBoard!!)
                    )
                    currentWhiteBoardState = State.Started
                }
                Log.d("Whiteboard", "current WHiteboard \uD83D\uDCA3 "  + currentWhiteBoard + " " )
            } else {
                completion.onError(
                    ErrorFactory.GenericErrors.Unknown(
                        ErrorFactory.Action.WHITEBOARD,
                        whiteBoardResponse.exceptionOrNull()?.message ?: "unable to get white board",
                        whiteBoardResponse.exceptionOrNull()
                    )
                )
            }
        }
    }

    /**
     * Changes only local state and sends no request. With no whiteboard, onError is called and the
     * launched block then does nothing, so onSuccess is not called as well.
     */
    fun stopWhiteboard(completion: HMSActionResultListener) {
        if (currentWhiteBoard == null) {
            completion.onError(
                ErrorFactory.GenericErrors.Unknown(
                    ErrorFactory.Action.WHITEBOARD,
                    "No current opened whiteboard",
                    null
                )
            )
        }
        HMSCoroutineScope.launch {
                // The whiteboard keeps its id, URL and owner and only changes state. The Stop
                // update fires only if the tracked state was not already Stopped, while onSuccess
                // is always called.
                currentWhiteBoard = currentWhiteBoard?.copy(state = State.Stopped)
            currentWhiteBoard?.let {
                if (currentWhiteBoardState != State.Stopped) {
                    whiteBoardUpdateListener?.onUpdate(
                        HMSWhiteboardUpdate.Stop(whiteboard = it)
                    )
                    currentWhiteBoardState = State.Stopped
                }
                completion.onSuccess()
            }
        }
    }

    /**
     * Role lists come from the room's whiteboard plugin permissions, and missing lists become
     * empty. Any value set on createOptions wins. startWhiteboard passes only a title, so the id
     * is null and reader, writer and admin come from the plugin.
     */
    private fun getCreateOptionsWithDefaults(createOptions: HMSParams.Options? = null): HMSParams.Options {
        val roles = sdkStore.plugins?.whiteboard?.permissions
        val reader = mutableListOf<String>()
        val writer = mutableListOf<String>()
        val admin = mutableListOf<String>()

        roles?.admin?.let { admin.addAll(it) }
        roles?.reader?.let { reader.addAll(it) }
        roles?.writer?.let { writer.addAll(it) }

        return HMSParams.Options(
            id = createOptions?.id,
            title = createOptions?.title ?: "${sdkStore.room?.roomId} Whiteboard",
            reader = createOptions?.reader ?: reader,
            writer = createOptions?.writer ?: writer,
            admin = createOptions?.admin ?: admin,
        )
    }
    @SuppressLint("SuspiciousIndentation")
    internal fun handleWhiteBoardStateNotification(params: HMSNotifications.WhiteboardInfo) {
        // Ownership compares the notification's owner with the local peer's customer user id. With
        // no local peer, no non-null owner counts as local.
        val isOwner = params.owner == sdkStore.localPeer?.customerUserID
        // Only the exact string "open" counts as open; any other state value is treated as
        // stopped.
        val isOpen = params.state == "open"
        Log.d("XYZ", "handleWhiteBoardStateNotification>state=${params.state} owner $isOwner params owner ID ${params.id ?: ""}")

        HMSCoroutineScope.launch {
            val id = params.id ?: ""
            val owner = params.owner ?: ""
            val state = if (isOpen) State.Started else State.Stopped
            val peerOwner = sdkStore.getPeerByCustomerUserId(owner)
            val whiteBoardUrl = formatWhiteBoardUrl(params.addr ?: "", params.token ?: "")
            // An existing whiteboard gets the new id, URL and state and keeps its owner and title.
            // With none held, one is built only for a remote owner; for a local owner it stays
            // null, because startWhiteboard builds it.
            currentWhiteBoard = currentWhiteBoard?.copy(
                id = id,
                url = whiteBoardUrl,
                state = state
            ) ?: if (!isOwner) {
                HMSWhiteboard(
                    id = id,
                    owner = peerOwner,
                    isOwnedLocally = isOwner,
                    url = whiteBoardUrl,
                    state = state
                )
            } else {
                null
            }

            val whiteboard = currentWhiteBoard
            // Start fires only when the whiteboard is open and one is held. An open notification
            // for a local owner that arrives before startWhiteboard sets currentWhiteBoard
            // therefore fires nothing.
            if (isOpen && whiteboard != null) {
                // Notification creates the whiteboard eagerly and fires start
                if (currentWhiteBoardState != State.Started) {
                    whiteBoardUpdateListener?.onUpdate(
                        HMSWhiteboardUpdate.Start(whiteboard = whiteboard)
                    )
                    currentWhiteBoardState = State.Started
                }
            } else if (currentWhiteBoardState != State.Stopped) {
                // Stop
                whiteBoardUpdateListener?.onUpdate(
                    HMSWhiteboardUpdate.Stop(
                        whiteboard = whiteboard ?: HMSWhiteboard(
                            id = id,
                            owner = peerOwner,
                            isOwnedLocally = isOwner,
                            url = "",
                            state = State.Stopped
                        )
                    )
                )
                // When no whiteboard is held, the Stop update gets a newly built stopped one with
                // an empty URL, so listeners always receive a non-null whiteboard.
                currentWhiteBoardState = State.Stopped
            }
            // Cleared after every notification, whatever state it carried.
            localWhiteBoardstart = false
        }
    }
    internal fun formatWhiteBoardUrl(address: String, token: String): String {
        val urlTemplate = if (isQa()) {
            "https://whiteboard-qa.video.example"
        } else {
            "https://whiteboard.video.example"
        }

        return "$urlTemplate/?endpoint=https://$address&token=${token}&zoom_to_content=true"
    }

}
