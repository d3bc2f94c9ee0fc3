/*
 * Lists the signalling methods the client and server exchange, each tied by its Gson
 * SerializedName to the method string on the wire. The companion from() turns an incoming method
 * string back into a constant. It matches a small set and folds every other string into
 * SDK_NOTIFICATION. toErrorAction() picks which error Action a failure on that method is reported
 * under. toString() rebuilds the wire name from the constant name, and from() relies on it for
 * most of its comparisons.
 */
package live.hms.video.signal

import com.google.gson.annotations.SerializedName
import java.util.Locale
import live.hms.video.error.ErrorFactory.Action

/**
 * Gson reads and writes each constant by the string in its SerializedName, not by the Kotlin
 * constant name.
 */
internal enum class HMSSignalMethod {

    @SerializedName("join")
    JOIN,

    @SerializedName("offer")
    OFFER,

    @SerializedName("answer")
    ANSWER,

    @SerializedName("trickle")
    TRICKLE,

    @SerializedName("track-update")
    TRACK_UPDATE,

    @SerializedName("analytics")
    ANALYTICS,

    @SerializedName("on-error")
    SERVER_ERROR,

    @SerializedName("sdk-notification")
    SDK_NOTIFICATION,

    @SerializedName("leave")
    LEAVE,

    @SerializedName("role-change-request")
    ROLE_CHANGE_REQUEST,

    @SerializedName("role-change")
    ROLE_CHANGE,

    @SerializedName("on-peer-leave-request")
    PEER_LEAVE_REQUEST,

    @SerializedName("end-room")
    END_ROOM,

    @SerializedName("broadcast")
    BROADCAST,

    @SerializedName("track-update-request")
    TRACK_UPDATE_REQUEST,

    @SerializedName("change-track-mute-state-request")
    CHANGE_TRACK_MUTE_STATE_REQUEST,

    @SerializedName("rtmp-start")
    RTMP_START,

    @SerializedName("rtmp-stop")
    RTMP_STOP,

    @SerializedName("hls-start")
    HLS_START,

    @SerializedName("hls-stop")
    HLS_STOP,

    @SerializedName("peer-update")
    PEER_UPDATE,

    @SerializedName("find-peer")
    FIND_PEER,

    @SerializedName("peer-iter-next")
    PEER_ITER_NEXT,

    @SerializedName("search-by-name")
    SEARCH_BY_NAME,

    @SerializedName("transcription-start")
    TRANSCRIPTION_START,

    @SerializedName("transcription-stop")
    TRANSCRIPTION_STOP,

    @SerializedName("set-metadata")
    SET_METADATA,

    @SerializedName("get-metadata")
    GET_METADATA,

    @SerializedName("listen-metadata-change")
    LISTEN_METADATA_CHANGE,

    @SerializedName("whiteboard-create")
    WHITEBOARD_CREATE,

    @SerializedName("whiteboard-get")
    WHITEBOARD_GET,

    @SerializedName("poll-info-set")
    POLL_INFO_SET,

    @SerializedName("poll-questions-set")
    POLL_QUESTIONS_SET,

    @SerializedName("poll-start")
    POLL_START,

    @SerializedName("poll-stop")
    POLL_STOP,

    @SerializedName("poll-response-set")
    POLL_RESPONSE_SET,

    @SerializedName("poll-responses")
    POLL_RESPONSES,

    @SerializedName("poll-result")
    POLL_RESULT,

    @SerializedName("poll-leaderboard")
    POLL_LEADERBOARD,

    @SerializedName("poll-questions-get")
    POLL_QUESTIONS_GET,

    @SerializedName("poll-list")
    POLL_LIST;

    /**
     * Derives the wire name from the constant: TRACK_UPDATE becomes "track-update" and
     * POLL_QUESTIONS_GET becomes "poll-questions-get". Locale.ROOT keeps the lowercasing the same
     * on any device locale, so JOIN never turns into a dotless-i form under a Turkish locale.
     */
    override fun toString(): String {
        return name.lowercase(Locale.ROOT).replace("_", "-")
    }

    companion object {
        /**
         * Compares exact, case-sensitive strings, so "Answer" or an empty string finds no match.
         * Only answer, trickle, join, leave, offer and on-error map to their own constants.
         */
        fun from(method: String): HMSSignalMethod {
            return when (method) {
                ANSWER.toString() -> {
                    ANSWER
                }

                TRICKLE.toString() -> {
                    TRICKLE
                }

                JOIN.toString() -> {
                    JOIN
                }

                LEAVE.toString() -> {
                    LEAVE
                }

                OFFER.toString() -> {
                    OFFER
                }

                "on-error" -> {
                    SERVER_ERROR
                }

                else -> {
                    // Only the methods above are mapped; everything else is
                    // treated as an SDK notification.

                    SDK_NOTIFICATION
                }
            }
        }
    }

    /**
     * Maps each constant to the error Action used when a request of that kind fails. Join maps to
     * JOIN, offer to PUBLISH, answer to SUBSCRIBE and track-update to TRACK. The whiteboard
     * methods map to WHITEBOARD, the poll methods to POLL, and the rest to NONE. The when has no
     * else branch, so adding a constant breaks compilation until it is mapped here.
     */
    fun toErrorAction(): Action {
        return when (this) {
            JOIN -> Action.JOIN
            OFFER -> Action.PUBLISH
            ANSWER -> Action.SUBSCRIBE
            TRICKLE -> Action.NONE
            TRACK_UPDATE -> Action.TRACK
            ANALYTICS -> Action.NONE
            SERVER_ERROR -> Action.NONE
            SDK_NOTIFICATION -> Action.NONE
            LEAVE -> Action.NONE
            ROLE_CHANGE_REQUEST -> Action.NONE
            ROLE_CHANGE -> Action.NONE
            PEER_LEAVE_REQUEST -> Action.NONE
            END_ROOM -> Action.NONE
            BROADCAST -> Action.NONE
            TRACK_UPDATE_REQUEST -> Action.NONE
            CHANGE_TRACK_MUTE_STATE_REQUEST -> Action.NONE
            RTMP_START -> Action.NONE
            RTMP_STOP -> Action.NONE
            HLS_START -> Action.NONE
            HLS_STOP -> Action.NONE
            PEER_UPDATE -> Action.NONE
            FIND_PEER -> Action.NONE
            PEER_ITER_NEXT -> Action.NONE
            SEARCH_BY_NAME -> Action.NONE
            TRANSCRIPTION_START -> Action.NONE
            TRANSCRIPTION_STOP -> Action.NONE
            SET_METADATA -> Action.NONE
            GET_METADATA -> Action.NONE
            LISTEN_METADATA_CHANGE -> Action.NONE
            WHITEBOARD_CREATE -> Action.WHITEBOARD
            WHITEBOARD_GET -> Action.WHITEBOARD
            POLL_INFO_SET -> Action.POLL
            POLL_QUESTIONS_SET -> Action.POLL
            POLL_START -> Action.POLL
            POLL_STOP -> Action.POLL
            POLL_RESPONSE_SET -> Action.POLL
            POLL_RESPONSES -> Action.POLL
            POLL_RESULT -> Action.POLL
            POLL_LEADERBOARD -> Action.POLL
            POLL_QUESTIONS_GET -> Action.POLL
            POLL_LIST -> Action.POLL
        }
    }
}
