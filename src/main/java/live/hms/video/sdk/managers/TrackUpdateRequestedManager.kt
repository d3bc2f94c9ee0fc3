/*
 * Applies remote mute and unmute requests to the local peer's tracks and turns them into SDK
 * updates. One form targets a single track by id, and the other targets every local track that
 * matches an optional source and type. Both forms pass each track to handleRequest, which applies
 * a mute and builds the updates.
 */
package live.hms.video.sdk.managers

import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

internal class TrackUpdateRequestedManager(override val store: SDKStore) :
    IManager<HMSNotifications.TrackUpdateRequest> {

    private val TAG = TrackUpdateRequestedManager::class.java.simpleName

    /**
     * If there is no local peer or no track with this id, the track is null and handleRequest
     * returns an empty list.
     */
    override fun manage(params: HMSNotifications.TrackUpdateRequest): List<SDKUpdate> {
        val requestedTrack = store.localPeer?.getAllTracks()?.firstOrNull {
            it.trackId == params.trackId
        }
        return handleRequest(params.isMute, params.peerId, requestedTrack)
    }

    /**
     * A null or empty source or type matches every track. With both empty, every local track gets
     * the request. With no local peer, the result is an empty list.
     */
    fun manage(params: HMSNotifications.ChangeTrackMuteRequest): List<SDKUpdate> {
        val typeParam = HMSTrackType.from(params.type)
        val requestedTracks = store.localPeer?.getAllTracks()?.filter {
            (params.source.isNullOrEmpty() || it.source == params.source)
            &&
            (params.type.isNullOrEmpty() || it.type == typeParam)
        }
        return requestedTracks?.flatMap { track ->
            handleRequest(params.mute, params.peerId, track)
        } ?: listOf()
    }

    private fun handleRequest(
        isMute: Boolean,
        peerId: String,
        requestedTrack: HMSTrack?
    ): List<SDKUpdate> {
        val updates = mutableListOf<SDKUpdate>()

        val localPeer = store.localPeer
        // The requesting peer may be absent from the store, in which case requestedBy is null.
        val peer = store.getPeerById(peerId)

        if (localPeer != null && requestedTrack != null) {
            // Only a mute is applied locally. An unmute request changes no track and yields just
            // the state update below.
            if (isMute) {
                if (requestedTrack is HMSLocalAudioTrack) {
                    requestedTrack.setMute(isMute)
                } else if (requestedTrack is HMSLocalVideoTrack) {
                    requestedTrack.setMute(isMute)
                }
                updates.add(
                    SDKUpdate.Track(
                        type = HMSTrackUpdate.TRACK_MUTED,
                        track = requestedTrack,
                        peer = localPeer
                    )
                )

            }
            // Added for both mute and unmute, after any TRACK_MUTED update, so listeners learn who
            // asked and what was asked.
            updates.add(
                SDKUpdate.HMSTrackStateUpdate(
                    track = requestedTrack,
                    requestedBy = peer,
                    mute = isMute
                )
            )

        }

        return updates
    }

}
