package live.hms.video.signal.jsonrpc.models

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSIceCandidate
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.events.AnalyticsEvent
import live.hms.video.media.settings.HMSRtmpVideoResolution
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.polls.models.HmsPollCreationParams
import live.hms.video.polls.models.HmsPollState
import live.hms.video.polls.models.answer.HmsPollAnswer
import live.hms.video.polls.models.question.HmsPollQuestionSettingContainer
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.TranscriptionsMode
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.utils.GsonUtils

/**
 * The "params" object of a JSON-RPC message, one subclass per request or received notification.
 * Gson writes each with the wire names below; null fields are left out.
 */
sealed class HMSParams {

    companion object {
        /**
         * Parses the params of a server notification: trickle, offer and on-error have a type,
         * any other method gives [Unsupported].
         */
        internal fun fromReceivedParams(method: HMSSignalMethod, paramsJSON: JsonObject): HMSParams {
            // Gson fills fields by wire name and skips Kotlin's null checks, so a field missing
            // from the JSON can be null here despite its type.
            return when (method) {
                // target stays an int here. toTrickle turns it into a connection role.
                HMSSignalMethod.TRICKLE -> GsonUtils.gson.fromJson(paramsJSON, Trickle::class.java)
                HMSSignalMethod.OFFER -> GsonUtils.gson.fromJson(paramsJSON, Offer::class.java)
                // code and message are taken straight from the server's JSON.
                HMSSignalMethod.SERVER_ERROR -> GsonUtils.gson.fromJson(paramsJSON, OnError::class.java)
                else -> Unsupported
            }
        }
    }

    /**
     * "join": data is the peer metadata; the server replies with its answer.
     */
    data class Join(
        @SerializedName("name") val name: String,
        @SerializedName("data") val data: String,
        @SerializedName("offer") val offer: HMSSessionDescription,
        @SerializedName("server_sub_degrade") val serverSubDegrade: Boolean,
    ) : HMSParams()

    /**
     * An "offer" sent by the server: the session description itself.
     */
    data class Offer(
        @SerializedName("type") val type: HMSSessionDescription.Type,
        @SerializedName("sdp") val sdp: String,
    ) : HMSParams() {
        fun toSDP() = HMSSessionDescription(type, sdp)
    }

    /**
     * "offer" sent by the client, with the tracks it publishes keyed by track id.
     */
    data class SendOffer(
        @SerializedName("offer") val offer: HMSSessionDescription,
        @SerializedName("tracks") val tracks: Map<String, HMSNotifications.Track>,
    ) : HMSParams()

    /**
     * The client's answer to a server offer, nested under "answer".
     */
    data class Answer(
        @SerializedName("answer") val answer: HMSSessionDescription,
    ) : HMSParams()

    /**
     * target is the [HMSConnectionRole] value of the client connection the candidate belongs to.
     */
    data class Trickle(
        @SerializedName("candidate") val candidate: HMSIceCandidate,
        @SerializedName("target") val target: Int,
    ) : HMSParams() {
        companion object {
            /**
             * Writes the role as its int value, which toTrickle reads back with
             * HMSConnectionRole.from.
             */
            fun from(trickle: HMSTrickle) = Trickle(trickle.candidate, trickle.role.value)
        }

        fun toTrickle() = HMSTrickle(candidate, HMSConnectionRole.from(target))
    }

    /**
     * The same map shape as SendOffer.tracks.
     */
    data class TrackUpdate(
        @SerializedName("tracks") val tracks: Map<String, HMSNotifications.Track>,
    ) : HMSParams()

    data class Leave(
        @SerializedName("version") val version: String,
    ) : HMSParams()

    /**
     * requested_for names the peer whose role is to change to role.
     */
    data class RoleChangeRequest(
        @SerializedName("requested_for") val forPeerId: String,
        @SerializedName("force") val force: Boolean,
        @SerializedName("role") val role: String,
    ) : HMSParams()

    /**
     * token names the role change request being accepted.
     */
    data class RoleChangeAccept(
        @SerializedName("token") val token: String,
        @SerializedName("role") val role: String,
    ) : HMSParams()

    /**
     * requested_for names the peer to remove, with reason sent alongside.
     */
    data class RemovePeerRequest(
        @SerializedName("requested_for") val peerId: String,
        @SerializedName("reason") val reason: String,
    ) : HMSParams()

    data class EndRoomRequest(
        @SerializedName("lock") val lock: Boolean,
        @SerializedName("reason") val reason: String,
    ) : HMSParams()

    /**
     * Names one track of forPeerId by both its track id and its stream id.
     */
    data class TrackUpdateRequest(
        @SerializedName("requested_for") val forPeerId: String,
        @SerializedName("track_id") val trackId: String,
        @SerializedName("stream_id") val streamId: String,
        @SerializedName("mute") val mute: Boolean,
    ) : HMSParams()

    /**
     * Each null field is left out of the JSON rather than sent as null.
     */
    data class TrackUpdateAllRequest(
        @SerializedName("requested_for") val forPeerId: String?,
        @SerializedName("roles") val roles: List<String>?,
        @SerializedName("type") val type: HMSTrackType?,
        @SerializedName("source") val source: String?,
        @SerializedName("mute") val mute: Boolean,
    ) : HMSParams()

    /**
     * resolution is left out when null. rtmp_urls is always sent, even when empty.
     */
    data class RtmpStart(
        @SerializedName("meeting_url") val meetingURL: String,
        @SerializedName("rtmp_urls") val rtmpURLs: List<String>,
        @SerializedName("record") val record: Boolean,
        @SerializedName("resolution") val resolution: HMSRtmpVideoResolution?,
    ) : HMSParams()

    /**
     * Has no fields, so its params go out as an empty JSON object.
     */
    class RtmpStop : HMSParams()

    /**
     * hls_recording is left out when null. variants is always sent, even when empty.
     */
    data class HLSStart(
        @SerializedName("variants") val variants: List<HMSHLSMeetingURLVariant>,
        @SerializedName("hls_recording") val hlsRecordingConfig: HMSHlsRecordingConfig?,
    ) : HMSParams()

    /**
     * A null variants list is left out of the JSON entirely.
     */
    data class HLSStop(
        @SerializedName("variants") val variants: List<HMSHLSMeetingURLVariant>?,
    ) : HMSParams()

    /**
     * "peer-update": a null name or metadata is left out and stays as it was.
     */
    data class PeerMetadataUpdate(
        @SerializedName("name") val name: String?,
        @SerializedName("data") val metadata: String?,
    ) : HMSParams()

    /**
     * properties holds Any, so Gson writes each value by its runtime type.
     */
    data class Event(
        @SerializedName("name") val name: String,
        @SerializedName("level") val level: HMSAnalyticsEventLevel,
        @SerializedName("properties") val properties: HashMap<String, Any>,
        @SerializedName("timestamp") val timestamp: Long,
    ) : HMSParams() {
        companion object {
            /**
             * properties is the event's own map, passed on as the same reference.
             */
            fun from(event: AnalyticsEvent) = Event(event.name, event.level, event.properties, event.timestamp)
        }
    }

    /**
     * "broadcast": peerId set sends to that peer only, roles set to those roles, neither to all.
     */
    data class SendBroadcast(
        @SerializedName("info") val info: HMSNotifications.BroadcastInfo,
        @SerializedName("peer_id") val peerId: String?,
        @SerializedName("roles") val roles: List<String>,
    ) : HMSParams()

    /**
     * "on-error" sent by the server.
     */
    data class OnError(
        @SerializedName("code") val code: Int,
        @SerializedName("message") val message: String,
    ) : HMSParams()

    data class SetPollParams(
        @SerializedName("poll") val poll: HmsPollCreationParams,
    ) : HMSParams()

    /**
     * All questions for pollId are sent in one request.
     */
    data class PollQuestionsSet(
        @SerializedName("poll_id") val pollId: String,
        @SerializedName("questions") val questions: List<HmsPollQuestionSettingContainer>,
    ) : HMSParams()

    /**
     * Pages the responses from offset, count at a time.
     */
    data class PollResponsesQuery(
        @SerializedName("poll_id") val pollId: String,
        @SerializedName("own") val own: Boolean,
        @SerializedName("offset") val offset: Int,
        @SerializedName("count") val count: Int,
    ) : HMSParams()

    /**
     * start_index and count page the leaderboard.
     */
    data class PollLeaderboardQuery(
        @SerializedName("poll_id") val pollId: String,
        @SerializedName("count") val count: Long,
        @SerializedName("start_index") val startIndex: Long,
        @SerializedName("include_current_peer") val includeCurrentPeer: Boolean,
    ) : HMSParams()

    /**
     * Whiteboard create options: the roles that may read, write and administer it.
     */
    data class Options(
        @SerializedName("id") val id: String? = null,
        @SerializedName("title") val title: String? = null,
        @SerializedName("reader") val reader: List<String>? = null,
        @SerializedName("writer") val writer: List<String>? = null,
        @SerializedName("admin") val admin: List<String>? = null,
    ) : HMSParams()

    /**
     * "find-peer": the peers with the given ids, role or group (a null one does not filter), in
     * pages of limit.
     */
    data class FindPeer(
        @SerializedName("peer_ids") val peerIds: List<String>?,
        @SerializedName("role") val role: String?,
        @SerializedName("group") val group: String?,
        @SerializedName("limit") val limit: Int,
    ) : HMSParams()

    /**
     * "peer-iter-next": the next page of the search that find-peer started.
     */
    data class PeerIterNext(
        @SerializedName("iterator") val iterator: String,
        @SerializedName("limit") val limit: Int,
    ) : HMSParams()

    /**
     * "search-by-name": the peers whose name holds query, limit of them from offset.
     */
    data class SearchByName(
        @SerializedName("query") val query: String,
        @SerializedName("limit") val limit: Int,
        @SerializedName("offset") val offset: Long,
    ) : HMSParams()

    /**
     * "transcription-start" and "transcription-stop": the mode to start or stop.
     */
    data class Transcription(
        @SerializedName("mode") val mode: TranscriptionsMode,
    ) : HMSParams()

    /**
     * "set-metadata": a null data is left out, which clears the key.
     */
    data class SetSessionMetadata(
        @SerializedName("key") val key: String,
        @SerializedName("data") val data: JsonElement?,
    ) : HMSParams()

    data class GetSessionMetadata(
        @SerializedName("key") val key: String,
    ) : HMSParams()

    /**
     * "listen-metadata-change": every key the peer wants changes of; it replaces the last list.
     */
    data class ListenMetadataChange(
        @SerializedName("keys") val keys: List<String>,
    ) : HMSParams()

    data class GetWhiteboard(
        @SerializedName("id") val id: String,
    ) : HMSParams()

    /**
     * The poll that "poll-start", "poll-stop", "poll-result" and "poll-questions-get" act on.
     */
    data class PollId(
        @SerializedName("poll_id") val pollId: String,
    ) : HMSParams()

    /**
     * All answers for the poll are sent together in one request.
     */
    data class PollResponseSet(
        @SerializedName("poll_id") val pollId: String,
        @SerializedName("responses") val responses: List<HmsPollAnswer>,
    ) : HMSParams()

    /**
     * "poll-list": the polls in a state, count at most, after the poll id in start.
     */
    data class PollListQuery(
        @SerializedName("state") val state: HmsPollState,
        @SerializedName("count") val count: Int,
        @SerializedName("start") val start: String?,
    ) : HMSParams()

    /**
     * A received notification with no params type; JSONRpcSignal ignores it.
     */
    object Unsupported : HMSParams()
}
