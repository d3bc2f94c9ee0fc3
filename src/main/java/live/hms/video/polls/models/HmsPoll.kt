/*
 * Holds one poll's data and resolves its peer and role identifiers through an SDK store. The
 * internal constructor builds a poll from a started-polls notification and leaves the stop time,
 * stopper and results empty. The creator and role lists are resolved lazily on first read, while
 * the starter and stopper are resolved at construction.
 */
package live.hms.video.polls.models

import live.hms.video.polls.models.question.HMSPollQuestion
import live.hms.video.polls.network.PollResultsDisplay
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.role.HMSRole

data class HmsPoll(
    val pollId: String,
    val title: String,
    val startedAt: Long,
    var duration: Long?,
    val anonymous: Boolean,
    var questions: List<HMSPollQuestion>?,
    val mode: HmsPollUserTrackingMode?,
    val category: HmsPollCategory,
    val questionCount: Int? = null,
    var stoppedAt: Long? = null,
    var result: PollResultsDisplay? = null,
    internal var _createdBy: String? = null,
    internal var _startedBy: String? = null,
    internal var _stoppedBy: String? = null,
    private val store: SDKStore,
    private val _rolesThatCanVote: List<String>?,
    private val _rolesThatCanViewResponses: List<String>?,
    internal var _state: HmsPollState
) {

    /**
     * Resolved on first read, so the creator is found if the store knows that peer by then; a
     * later change to _createdBy is not picked up.
     */
    val createdBy: HMSPeer? by lazy { store.getPeerById(_createdBy) }

    // Resolved once when the poll is built.
    val startedBy: HMSPeer? = store.getPeerById(_startedBy)

    val stoppedBy: HMSPeer? = store.getPeerById(_stoppedBy)

    /**
     * Role names missing from store.rolesMap are dropped, and a null list yields an empty one. For
     * example, names host and guest with only host in the map give one role. The viewer roles
     * below follow the same rule.
     */
    val rolesThatCanVote: List<HMSRole> by lazy {
        this._rolesThatCanVote?.mapNotNull {
            store.rolesMap[it]
        } ?: emptyList()
    }

    val rolesThatCanViewResponses: List<HMSRole> by lazy {
        this._rolesThatCanViewResponses?.mapNotNull {
            store.rolesMap[it]
        } ?: emptyList()
    }

    val state: HmsPollState
        get() = this._state

    /**
     * questionCount follows the given list: three questions give 3, and a null list gives null.
     */
    internal constructor(
        startedPolls: HMSNotifications.StartedPolls,
        questions: List<HMSPollQuestion>?,
        sdkStore: SDKStore,
        state: HmsPollState
    ) : this(
        pollId = startedPolls.pollId,
        title = startedPolls.title,
        startedAt = startedPolls.startedAt,
        duration = startedPolls.duration,
        anonymous = startedPolls.anonymous,
        questions = questions,
        mode = startedPolls.pollUserTrackingMode,
        category = startedPolls.category,
        questionCount = questions?.size,
        stoppedAt = null,
        result = null,
        _createdBy = startedPolls.createdBy,
        _stoppedBy = null,
        _startedBy = startedPolls.startedBy,
        store = sdkStore,
        _rolesThatCanVote = startedPolls.eligibleVoters,
        _rolesThatCanViewResponses = startedPolls.eligibleToViewResponses,
        _state = state
    )

}
