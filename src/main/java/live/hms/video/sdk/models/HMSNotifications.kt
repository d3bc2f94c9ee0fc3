/*
 * Describes, as Gson data classes, the params of each server notification the SDK reads, and the
 * track shape it also sends. The types nest: a PeerList holds an InitialRoom and Peer entries, a
 * Peer holds PeerInfo and Track entries, and TrackMetadata pairs a Peer with its changed tracks.
 * The keyed maps stay private and are exposed as collections of their values, so a missing map
 * reads as empty. Track.from turns a live track into the wire shape, ServerError turns into an
 * HMSException, and the sealed classes hold the start and stop forms of RTMP and recording
 * updates.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.polls.models.HmsPollCategory
import live.hms.video.polls.models.HmsPollUserTrackingMode
import live.hms.video.polls.models.PollStatsQuestions
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.peerlist.models.Recording
import live.hms.video.sessionstore.SessionMetadataResult

/**
 * The params of the notifications the server sends, as Gson reads them. Maps keyed by id (peers of
 * a peer list, tracks of a peer) come as JSON objects keyed by that id.
 */
object HMSNotifications {

    /**
     * A published track. The same shape goes out in offers and track updates, keyed by track id.
     */
    data class Track(
        @SerializedName("track_id")
        val trackId: String,
        @SerializedName("stream_id")
        val streamId: String,
        @SerializedName("mute")
        val isMute: Boolean,
        @SerializedName("type")
        val type: HMSTrackType,
        @SerializedName("source")
        val source: String,
        @SerializedName("description")
        val description: String,
    ) {
        companion object {
            /**
             * Reads the live track's six fields once, taking streamId from its stream's id; the
             * returned value is an immutable data class, so later changes to the track do not show
             * in it.
             */
            internal fun from(track: HMSTrack) = Track(
                trackId = track.trackId,
                streamId = track.stream.id,
                isMute = track.isMute,
                type = track.type,
                source = track.source,
                description = track.description,
            )
        }
    }

    /**
     * Metadata is the only nullable field here; SDKStore.add and convertToHMSPeer put an empty
     * string in its place when building a remote peer.
     */
    data class PeerInfo(
        @SerializedName("name")
        val userName: String,
        @SerializedName("data")
        val metadata: String?,
        @SerializedName("user_id")
        val userId: String,
    )

    /**
     * A peer with its tracks; "tracks" is an object keyed by track id and may be absent.
     */
    data class Peer(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo,
        @SerializedName("tracks")
        private val tracksMap: Map<String, Track>?,
    ) {
        /**
         * Built on each read from the private map; orEmpty makes a Peer without "tracks" give an
         * empty collection rather than null.
         */
        val tracks: Collection<Track>
            get() = tracksMap.orEmpty().values

        /**
         * Looks the id up among the map's keys, so it is false when the map is absent.
         */
        internal fun containsTrack(trackId: String) = tracksMap.orEmpty().containsKey(trackId)

        /**
         * Drops the tracks and keeps id, role and info, the shape SDKStore.add takes to build an
         * HMSRemotePeer from a peer list entry.
         */
        internal fun toPeerJoin() = PeerJoin(peerId, role, info)
    }

    /**
     * Same fields as Peer without tracks; SDKStore.add turns an unknown role name into a role
     * without params, so the peer is still stored.
     */
    data class PeerJoin(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo,
    )

    /**
     * Has the same three fields as PeerJoin but is a separate type, so the two cannot be passed in
     * place of each other.
     */
    data class PeerLeave(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo,
    )

    /**
     * Every field is nullable, so a partial or empty "rtmp" object still parses.
     */
    data class RtmpStreaming(
        @SerializedName("enabled")
        val enabled: Boolean?,
        @SerializedName("started_at")
        val startedAt: Long?,
        @SerializedName("stopped_at")
        val stoppedAt: Long?,
    )

    /**
     * Both fields may be absent; variants is a mutable ArrayList as Gson builds it.
     */
    data class HlsStreaming(
        @SerializedName("enabled")
        val enabled: Boolean?,
        @SerializedName("variants")
        val variants: ArrayList<HMSHLSVariant>?,
    )

    /**
     * Either part may be missing when only one kind of streaming is reported.
     */
    data class Streaming(
        @SerializedName("rtmp")
        val rtmp: RtmpStreaming?,
        @SerializedName("hls")
        val hls: HlsStreaming?,
    )

    /**
     * The room state sent with a peer list.
     */
    data class InitialRoom(
        @SerializedName("room_id")
        val roomId: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("session_id")
        val sessionId: String?,
        @SerializedName("started_at")
        val startedAt: Long?,
        @SerializedName("recording")
        val recording: Recording?,
        @SerializedName("streaming")
        val streaming: Streaming?,
        @SerializedName("peer_count")
        private var _peerCount: Int,
    ) {
        // Read-only view of _peerCount; because _peerCount is a constructor property of a data
        // class, changing it also changes equals, hashCode and copy results.
        val peerCount: Int
            get() = _peerCount

        // Changes this instance in place, so every holder of the same InitialRoom sees the new
        // count.
        internal fun setPeerCount(peerCount: Int) {
            _peerCount = peerCount
        }
    }

    /**
     * "peers" is an object keyed by peer id.
     */
    data class PeerList(
        @SerializedName("peers")
        val peersMap: Map<String, Peer>?,
        @SerializedName("room")
        val room: InitialRoom?,
        @SerializedName("peer_count")
        val peerCount: Int,
    ) {
        /**
         * Same orEmpty rule as Peer.tracks; the peerCount field of the list is separate from
         * room.peerCount and is not synced with it here.
         */
        val peers: Collection<Peer>
            get() = peersMap.orEmpty().values
    }

    /**
     * Tracks added or updated for one peer; "tracks" is an object keyed by track id.
     */
    data class TrackMetadata(
        @SerializedName("peer")
        val peer: Peer,
        @SerializedName("tracks")
        private val tracksMap: Map<String, Track>?,
    ) {
        /**
         * Comes from this notification's own map, not from peer.tracks, which is parsed separately
         * and may differ.
         */
        val tracks: Collection<Track>
            get() = tracksMap.orEmpty().values
    }

    /**
     * known_roles is keyed by role name, the same keying SDKStore.rolesMap uses when a peer's role
     * string is looked up.
     */
    data class PolicyChange(
        @SerializedName("role")
        val roleName: String,
        @SerializedName("known_roles")
        val rolesMap: Map<String, HMSRole>,
    )

    /**
     * Both fields are non-null in Kotlin; the message is kept as a plain string, whatever its
     * type.
     */
    data class BroadcastInfo(
        @SerializedName("message")
        val message: String,
        @SerializedName("type")
        val type: String,
    )

    /**
     * A message from peer; "private" marks one sent to this peer alone, "roles" one sent to roles.
     */
    data class OnBroadcast(
        @SerializedName("peer")
        val peer: Peer,
        @SerializedName("roles")
        val roleNames: List<String>?,
        @SerializedName("private")
        val private: Boolean,
        @SerializedName("info")
        val info: BroadcastInfo,
        @SerializedName("timestamp")
        val timestamp: Long,
    )

    /**
     * Wraps the speakers list; Kotlin marks it non-null.
     */
    data class SpeakerList(
        @SerializedName("speakers")
        val speakers: List<HMSSpeakerServerResponse>,
    )

    /**
     * downlinkScore is nullable, so a peer can be listed without a score.
     */
    data class PeerNetworkInfo(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("downlink_score")
        val downlinkScore: Int?,
    )

    /**
     * Wraps the per-peer entries; one notification can carry several peers.
     */
    data class PeerNetworkInfoList(
        @SerializedName("peers")
        val peerNetworkInfoList: List<PeerNetworkInfo>,
    )

    /**
     * requested_by holds a peer id and role a role name; the token is kept exactly as received.
     */
    data class OnRoleChangeRequest(
        @SerializedName("requested_by")
        val requestedByPeerId: String,
        @SerializedName("role")
        val roleName: String,
        @SerializedName("token")
        val token: String,
    )

    /**
     * This peer was removed, or the whole room ended when room_end is true.
     */
    data class PeerRemoved(
        @SerializedName("requested_by")
        val requestedByPeerId: String,
        @SerializedName("reason")
        val reason: String,
        @SerializedName("room_end")
        val roomWasEnded: Boolean,
    )

    /**
     * A request to mute or unmute one local track.
     */
    data class TrackUpdateRequest(
        @SerializedName("requested_by")
        val peerId: String,
        @SerializedName("track_id")
        val trackId: String,
        @SerializedName("mute")
        val isMute: Boolean,
    )

    /**
     * A request to mute or unmute the local tracks of a type and source; either may be absent.
     */
    data class ChangeTrackMuteRequest(
        @SerializedName("requested_by")
        val peerId: String,
        @SerializedName("mute")
        val mute: Boolean,
        @SerializedName("type")
        val type: String?,
        @SerializedName("source")
        val source: String?,
    )

    /**
     * large_room_optimization is read as a plain Boolean flag.
     */
    data class RoomInfo(
        @SerializedName("room_id")
        val roomId: String,
        @SerializedName("name")
        val roomName: String,
        @SerializedName("large_room_optimization")
        val largeRoomOptimizationDone: Boolean,
    )

    /**
     * Kotlin marks every field here non-null, unlike the nullable sessionId of InitialRoom.
     */
    data class SessionInfo(
        @SerializedName("room_id")
        val roomId: String,
        @SerializedName("session_id")
        val sessionId: String,
        @SerializedName("peer_count")
        val peerCount: Int,
    )

    /**
     * Every field is nullable, so an update carrying only some of mode, state, error, times or
     * peer still parses.
     */
    data class OnTranscriptionUpdate(
        @SerializedName("mode")
        val mode: TranscriptionsMode?,
        @SerializedName("state")
        val state: TranscriptionState?,
        @SerializedName("error")
        val error: OnTranscriptionError?,
        @SerializedName("started_at")
        val startedAt: Long?,
        @SerializedName("stopped_at")
        val stoppedAt: Long?,
        @SerializedName("updated_at")
        val updatedAt: Long?,
        @SerializedName("initialised_at")
        val initialisedAt: Long?,
        @SerializedName("peer")
        val peer: Peer?,
    )

    /**
     * The map is left nullable with no orEmpty view, so readers must handle its absence
     * themselves.
     */
    data class OnTrackLayerUpdate(
        @SerializedName("tracks")
        val tracks: Map<String, TrackForLayerUpdate>?,
    )

    /**
     * Sent nested in the RTMP and recording start and stop notifications when an operation failed.
     */
    data class ServerError(
        @SerializedName("code")
        val code: Int,
        @SerializedName("message")
        val message: String,
    ) {
        // Wraps code and message in a websocket server error with Action.NONE, so the action field
        // suggests no follow-up step.
        internal fun toHmsException(): HMSException =
            ErrorFactory.WebsocketMethodErrors.ServerErrors(code, ErrorFactory.Action.NONE, message)
    }

    /**
     * Both flags are optional; "hls_vod" is read into vod.
     */
    data class HlsStartRecording(
        @SerializedName("single_file_per_layer")
        val singleFilePerLayer: Boolean?,
        @SerializedName("hls_vod")
        val vod: Boolean?,
    )

    /**
     * Sent for both HLS start and stop; "enabled" tells which.
     */
    data class HLSStateChangeNotification(
        @SerializedName("enabled")
        val started: Boolean,
        @SerializedName("variants")
        val variants: ArrayList<HMSHLSVariant>?,
        @SerializedName("hls_recording")
        val hlsStartRecording: HlsStartRecording?,
    )

    /**
     * Start or Stop is picked by the notification's method.
     */
    sealed class RtmpUpdatedNotification {
        /**
         * The start time and the error are both nullable, so a start with only an error parses.
         */
        data class Start(
            @SerializedName("started_at")
            val startedAt: Long?,
            @SerializedName("error")
            val error: ServerError?,
        ) : RtmpUpdatedNotification()

        /**
         * Mirrors Start with stoppedAt in place of startedAt.
         */
        data class Stop(
            @SerializedName("stopped_at")
            val stoppedAt: Long?,
            @SerializedName("error")
            val error: ServerError?,
        ) : RtmpUpdatedNotification()
    }

    /**
     * Start or Stop is picked by the notification's method.
     */
    sealed class RecordingStateChangeNotification {
        /**
         * Unlike the RTMP form, it carries a required RecordingType to tell which recording
         * changed.
         */
        data class Start(
            @SerializedName("type")
            val type: RecordingType,
            @SerializedName("started_at")
            val startedAt: Long?,
            @SerializedName("error")
            val error: ServerError?,
        ) : RecordingStateChangeNotification()

        /**
         * Same type field as Start, with the stop time and an optional error.
         */
        data class Stop(
            @SerializedName("type")
            val type: RecordingType,
            @SerializedName("stopped_at")
            val stoppedAt: Long?,
            @SerializedName("error")
            val error: ServerError?,
        ) : RecordingStateChangeNotification()
    }

    /**
     * A poll as the server lists or starts it; "vote" and "responses" are role names.
     */
    data class StartedPolls(
        @SerializedName("poll_id")
        val pollId: String,
        @SerializedName("title")
        val title: String,
        @SerializedName("started_at")
        val startedAt: Long,
        @SerializedName("duration")
        val duration: Long?,
        @SerializedName("anonymous")
        val anonymous: Boolean,
        @SerializedName("mode")
        val pollUserTrackingMode: HmsPollUserTrackingMode?,
        @SerializedName("category")
        val category: HmsPollCategory,
        @SerializedName("created_by")
        val createdBy: String?,
        @SerializedName("started_by")
        val startedBy: String?,
        @SerializedName("vote")
        val eligibleVoters: List<String>?,
        @SerializedName("responses")
        val eligibleToViewResponses: List<String>?,
    )

    /**
     * Only the poll id is required; who stopped it, when, and the duration may be absent.
     */
    data class StoppedPolls(
        @SerializedName("poll_id")
        val pollId: String,
        @SerializedName("stopped_at")
        val stoppedAt: Long?,
        @SerializedName("stopped_by")
        val stoppedBy: String?,
        @SerializedName("duration")
        val duration: Long?,
    )

    /**
     * Questions are a list in the order sent, not a map keyed by id.
     */
    data class PollStats(
        @SerializedName("poll_id")
        val pollId: String,
        @SerializedName("questions")
        val questions: List<PollStatsQuestions>,
    )

    /**
     * A list, so one notification can start several polls at once.
     */
    data class OnPollStart(
        @SerializedName("polls")
        val polls: List<StartedPolls>,
    )

    /**
     * Like OnPollStart, one notification may stop several polls.
     */
    data class OnPollStop(
        @SerializedName("polls")
        val polls: List<StoppedPolls>,
    )

    /**
     * Stats for several polls can come together, each under its own poll id.
     */
    data class OnPollStats(
        @SerializedName("polls")
        val polls: List<PollStats>,
    )

    /**
     * The whiteboard's state is "open" while it runs.
     */
    data class WhiteboardInfo(
        @SerializedName("id")
        val id: String?,
        @SerializedName("title")
        val title: String?,
        @SerializedName("owner")
        val owner: String?,
        @SerializedName("state")
        val state: String?,
        @SerializedName("addr")
        val addr: String?,
        @SerializedName("token")
        val token: String?,
    )

    /**
     * The changed session store keys; internal, like the entries it carries.
     */
    class OnSessionStoreMetadataChange internal constructor(
        @SerializedName("values")
        internal val values: List<SessionMetadataResult>,
    )
}
