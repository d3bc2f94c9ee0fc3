/*
 * Connects the SDK store to a phone-call muting flow. peerAudioState sorts the remote audio tracks
 * into no peers, all muted or some unmuted, judging by their volume. phoneCallMutingFlow builds
 * two adapters over the store. One reads and toggles local audio and video mute and reports each
 * change through fireUpdates. The other applies a PeersMuteState to local and remote tracks. Both
 * go to PhoneMutingUseCase with the audio focus event flow, and any exception from the returned
 * flow is logged and rethrown.
 */
package live.hms.video.sdk.managers.local.muteonphonecall

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.local.muteonphonecall.helpers.ILocalMediaControl
import live.hms.video.sdk.managers.local.muteonphonecall.helpers.IPeerMediaControl
import live.hms.video.sdk.managers.local.muteonphonecall.helpers.PhoneCallEvents
import live.hms.video.sdk.managers.local.muteonphonecall.helpers.PhoneMutingUseCase
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

class MuteOnPhoneCallManager(
    private val store: SDKStore,
    private val audioFocusFlow: Flow<PhoneCallEvents>
) {
    private val TAG = "MuteOnPhoneCallManager"

    private fun peerAudioState(): PeersMuteState {
        HMSLogger.v(TAG, "Checking if peers are muted")
        val audioTracks = store.getRemoteTrackCopy().map { it.second.track }.filterIsInstance<HMSRemoteAudioTrack>()
        HMSLogger.v(TAG, "Received ${audioTracks.count()} to check")

        // Any track with a nonzero volume gives PEERS_UNMUTED. Volumes [0.0, 0.5] give
        // PEERS_UNMUTED, [0.0] gives PEERS_MUTE and an empty list gives NO_PEERS.
        val peersAreMuted = audioTracks.firstOrNull { it.volume != 0.0 }?.let { PeersMuteState.PEERS_UNMUTED } ?: if(audioTracks.isEmpty()) PeersMuteState.NO_PEERS else PeersMuteState.PEERS_MUTE
        HMSLogger.v(TAG, "Done checking if peers are muted")

        return peersAreMuted
    }

    fun phoneCallMutingFlow(
        fireUpdates: (List<SDKUpdate>) -> Unit
    ): Flow<PhoneCallEvents> {
        val localMc = object: ILocalMediaControl{
            override fun isLocalAudioEnabled(): Boolean? {
                // The elvis `return null` leaves the method before the negation, so null means
                // there is no local peer or no track, not an unmuted state.
                return !(store.localPeer?.audioTrack?.isMute ?: return null)
            }

            override fun isLocalVideoEnabled(): Boolean? {
                return !(store.localPeer?.videoTrack?.isMute ?: return null)
            }

            override fun setLocalAudioEnabled(enabled: Boolean) {
                val localPeer = store.localPeer ?: return
                val localAudioTrack = localPeer.audioTrack ?: return
                // The track is muted before the update is fired, so listeners get a TRACK_MUTED or
                // TRACK_UNMUTED event that matches the state just set.
                localAudioTrack.setMute(!enabled)
                val type = if(enabled) HMSTrackUpdate.TRACK_UNMUTED else HMSTrackUpdate.TRACK_MUTED
                fireUpdates(listOf(SDKUpdate.Track(type = type, track = localAudioTrack, localPeer)))
            }

            override fun setLocalVideoEnabled(enabled: Boolean) {
                val localPeer = store.localPeer ?: return
                val localVideoTrack = localPeer.videoTrack ?: return
                localVideoTrack.setMute(!enabled)
                val type = if(enabled) HMSTrackUpdate.TRACK_UNMUTED else HMSTrackUpdate.TRACK_MUTED
                fireUpdates(listOf(SDKUpdate.Track(type = type, track = localVideoTrack, localPeer)))
            }
        }

        val peerMC = object: IPeerMediaControl {
            override fun setPeerAudioState(muteState: PeersMuteState, hasCallEnded: Boolean) {
                HMSLogger.v(TAG, "Audio mute/unmute of all remote tracks? ${muteState}")
                when(muteState){
                    PeersMuteState.NO_PEERS -> {
                        store.setLocalTracksMute(false)
                        store.muteAllRemoteTracks(false)
                    }
                    PeersMuteState.PEERS_UNMUTED -> {
                        store.setLocalTracksMute(false)
                        store.muteAllRemoteTracks(false)
                    }
                    PeersMuteState.PEERS_MUTE -> {
                        // Local tracks stay muted only while the call is ongoing. With
                        // hasCallEnded true they are unmuted, but remote tracks are still muted.
                        store.setLocalTracksMute(!hasCallEnded)
                        store.muteAllRemoteTracks(true)
                    }
                }
                HMSLogger.v(TAG, "Completed Audio mute/unmute of all remote tracks? ${muteState}")
            }

            override fun peerAudioState(): PeersMuteState {
                return this@MuteOnPhoneCallManager.peerAudioState()
            }
        }

        // The room-update callback wraps each HMSRoomUpdate in SDKUpdate.Room, so it reaches
        // listeners through the same fireUpdates path as track changes.
        return PhoneMutingUseCase().execute(
            localMc,
            peerMC,
            hasLocalPeer = store::hasLocalPeer,
            audioFocusFlow,
            { roomUpdate: HMSRoomUpdate -> fireUpdates(listOf(SDKUpdate.Room(roomUpdate))) }
        ).catch {
            // The exception is rethrown after logging, so the collector still sees the failure.
            HMSLogger.e(TAG, "Got coroutine exception ${it}")
            throw it
        }
    }
}
