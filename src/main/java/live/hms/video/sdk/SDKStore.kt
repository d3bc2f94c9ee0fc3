package live.hms.video.sdk

import java.util.concurrent.ConcurrentHashMap
import live.hms.video.interactivity.HmsInteractivityCenter
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.featureflags.FeatureFlags
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import live.hms.video.sessionstore.HmsSessionStore
import live.hms.video.whiteboard.HMSWhiteboardPermissions

/**
 * The state of one session: the room, the local and remote peers, the remote tracks from the
 * media layer and the track metadata from signalling (each with the time it was stored), the
 * roles and the feature flags. The managers read and change it; [clear] empties it on leave.
 */
class SDKStore internal constructor() {

    /** A remote track with the time it was stored. */
    data class TimedTrack(val track: HMSTrack, val time: Long)

    /** Track metadata with its peer and the time it was stored. */
    data class PeerTrackData(val peerId: String, val trackData: HMSNotifications.Track, val time: Long)

    /** The room's plugins; only the whiteboard's permissions are read. */
    data class Plugins(val whiteboard: Whiteboard?) {
        data class Whiteboard(val permissions: HMSWhiteboardPermissions?)
    }

    /**
     * JvmName keeps the property's accessors from clashing with the explicit getRoom and setRoom
     * on the JVM.
     */
    @get:JvmName("room") @set:JvmName("room")
    var room: HMSRoom? = null

    fun getRoom(): HMSRoom? = room

    fun setRoom(room: HMSRoom?) {
        this.room = room
    }

    /**
     * Renamed so the property getter does not clash with getLocalPeer.
     */
    @get:JvmName("localPeerValue")
    var localPeer: HMSLocalPeer? = null

    fun getLocalPeer(): HMSLocalPeer? = localPeer

    fun hasLocalPeer() = localPeer != null

    val localPeerId: String?
        get() = localPeer?.peerID

    var role: HMSRole? = null

    var rolesMap: Map<String, HMSRole> = emptyMap()

    /**
     * Renamed so the property getter does not clash with getSubscribeDegradationParams.
     */
    @get:JvmName("subscribeDegradationParamsValue")
    var subscribeDegradationParams: SubscribeDegradationParams? = null

    fun getSubscribeDegradationParams() = subscribeDegradationParams

    @get:JvmName("featureFlagsValue")
    var featureFlags: FeatureFlags? = null
        /**
         * Set only through setFeatureFlags, which turns the list into a set. A null list leaves
         * null, not an empty set of flags.
         */
        private set

    fun getFeatureFlags() = featureFlags

    fun setFeatureFlags(enabledFlags: List<String>?) {
        featureFlags = enabledFlags?.let { FeatureFlags(it.toSet()) }
    }

    /** True while remote audio is silenced for a phone call; tracks added meanwhile are silenced too. */
    var localTracksMute: Boolean = false
        private set

    fun setLocalTracksMute(mute: Boolean) {
        localTracksMute = mute
    }

    var plugins: Plugins? = null

    /** Made once by [SDKDelegate] and kept across sessions; the managers hand notifications to them. */
    internal var hmsSessionStore: HmsSessionStore? = null
    var hmsInteractivityCenter: HmsInteractivityCenter? = null

    /**
     * Concurrent maps let one thread iterate while another adds or removes without throwing.
     * Iteration is weakly consistent, so it may or may not see those changes.
     */
    private val peers = ConcurrentHashMap<String, HMSRemotePeer>()
    private val tracks = ConcurrentHashMap<String, TimedTrack>()
    /**
     * Keyed by track id, like tracks. Metadata may be stored before its track arrives.
     */
    private val trackData = ConcurrentHashMap<String, PeerTrackData>()

    val countPeers: Int
        get() = peers.size
    val countTracks: Int
        get() = tracks.size
    val countTracksMetadata: Int
        get() = trackData.size

    /** The local peer first, then the remote peers. */
    fun getPeers(): Array<HMSPeer> = (listOfNotNull<HMSPeer>(localPeer) + peers.values).toTypedArray()

    fun getPeerById(peerId: String?): HMSPeer? = when (peerId) {
        null -> null
        // Checked before the remote map, because the local peer is kept outside peers.
        localPeerId -> localPeer
        else -> peers[peerId]
    }

    fun getPeerByCustomerUserId(userId: String): HMSPeer? =
        getPeers().firstOrNull { it.customerUserID == userId }

    fun getPeerByTrackId(trackId: String): HMSPeer? =
        getPeers().firstOrNull { it.getTrackById(trackId) != null } ?: getPeerById(trackData[trackId]?.peerId)

    fun filterRemotePeers(predicate: (HMSRemotePeer) -> Boolean): List<HMSRemotePeer> =
        peers.values.filter(predicate)

    /** An unknown role name gets a role of that name without params, so the peer is still kept. */
    fun add(peer: HMSNotifications.PeerJoin): HMSPeer {
        val remotePeer = HMSRemotePeer(
            peer.peerId,
            peer.info.userId,
            peer.info.userName,
            rolesMap[peer.role] ?: HMSRole(peer.role, null, null, priority = 0),
            peer.info.metadata ?: ""
        )
        peers[peer.peerId] = remotePeer
        return remotePeer
    }

    fun remove(peer: HMSPeer) {
        peers.remove(peer.peerID)
    }

    /** A remote track from the media layer. */
    fun add(track: HMSTrack) {
        // The time is wall-clock milliseconds at the moment the store got the track.
        tracks[track.trackId] = TimedTrack(track, System.currentTimeMillis())
    }

    /** Track metadata for a peer, kept until its track arrives and after. */
    fun add(data: HMSNotifications.Track, peerId: String) {
        trackData[data.trackId] = PeerTrackData(peerId, data, System.currentTimeMillis())
    }

    fun remove(track: HMSTrack) {
        // The metadata goes too, so getPeerByTrackId can no longer find a peer through it.
        tracks.remove(track.trackId)
        trackData.remove(track.trackId)
    }

    /** A remote track, else one of the local peer's. */
    fun getTrackById(trackId: String): HMSTrack? =
        tracks[trackId]?.track ?: localPeer?.getTrackById(trackId)

    fun getTrackDataById(trackId: String): PeerTrackData? = trackData[trackId]

    fun hasTrackMetadataFor(trackId: String) = trackData.containsKey(trackId)

    /** Copies mute, description and source from the metadata to the track, and keeps the metadata. */
    fun updateRTCTrack(data: HMSNotifications.Track) {
        // Works for a remote or a local track alike. With no track found, only the metadata step
        // below runs.
        getTrackById(data.trackId)?.apply {
            isMute = data.isMute
            description = data.description
            source = data.source
        }
        // Replaces only metadata already stored, keeping its peer and time. With none stored,
        // nothing is added.
        trackData[data.trackId]?.let { trackData[data.trackId] = it.copy(trackData = data) }
    }

    fun updateTrackMetaData(peerId: String, data: HMSNotifications.Track) {
        // Unlike updateRTCTrack, this stores new metadata too. It keeps the first stored time if
        // there is one.
        trackData[data.trackId] = PeerTrackData(peerId, data, trackData[data.trackId]?.time ?: System.currentTimeMillis())
    }

    /**
     * A snapshot list, so the caller can iterate it while the map changes.
     */
    fun getRemoteTrackCopy(): List<Pair<String, TimedTrack>> = tracks.toList()

    fun forEachTrackWithTime(block: (HMSTrack, Long) -> Unit) {
        tracks.values.forEach { block(it.track, it.time) }
    }

    fun forEachTrackDataWithTime(block: (String, HMSNotifications.Track, Long) -> Unit) {
        trackData.values.forEach { block(it.peerId, it.trackData, it.time) }
    }

    /** Silences every remote audio track, or gives them back full volume. */
    fun muteAllRemoteTracks(mute: Boolean) {
        // Only the volume changes. Tracks added later are not touched by this call.
        tracks.values.map { it.track }.filterIsInstance<HMSRemoteAudioTrack>().forEach {
            it.setVolume(if (mute) 0.0 else 1.0)
        }
    }

    /**
     * hmsSessionStore and hmsInteractivityCenter are kept, since they live across sessions.
     */
    fun clear() {
        room = null
        localPeer = null
        role = null
        rolesMap = emptyMap()
        subscribeDegradationParams = null
        featureFlags = null
        localTracksMute = false
        plugins = null
        peers.clear()
        tracks.clear()
        trackData.clear()
    }

    override fun toString(): String =
        "SDKStore(room=${room?.roomId}, localPeer=${localPeerId}, peers=${peers.keys}, tracks=${tracks.keys}, trackData=${trackData.keys})"
}
