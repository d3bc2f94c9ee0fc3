package live.hms.video.sdk.managers.local.muteonphonecall.helpers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach
import live.hms.video.sdk.managers.local.muteonphonecall.PeersMuteState
import live.hms.video.sdk.models.enums.HMSRoomUpdate

/**
 * Mutes the room while a phone call holds audio focus and puts it back as it was after: the local
 * tracks that were on are turned off and on again, and the remote audio gets back the state it had.
 */
internal class PhoneMutingUseCase {

    fun execute(
        localMediaControl: ILocalMediaControl,
        peerMediaControl: IPeerMediaControl,
        hasLocalPeer: () -> Boolean,
        audioFocusFlow: Flow<PhoneCallEvents>,
        onRoomUpdate: (HMSRoomUpdate) -> Unit
    ): Flow<PhoneCallEvents> {
        // Null until a call mutes. Only true turns a track back on, so a track that was off before
        // the call stays off.
        var audioWasEnabled: Boolean? = null
        var videoWasEnabled: Boolean? = null
        // Set while the room is muted for a call.
        var peersStateBeforeCall: PeersMuteState? = null

        // Events that come before a local peer exists are dropped, not queued.
        return audioFocusFlow.filter { hasLocalPeer() }.onEach { event ->
            when (event) {
                // A second MUTE_ALL while muted is ignored. Otherwise the muted state would
                // overwrite the state saved from before the call.
                PhoneCallEvents.MUTE_ALL -> if (peersStateBeforeCall == null) {
                    audioWasEnabled = localMediaControl.isLocalAudioEnabled()
                    videoWasEnabled = localMediaControl.isLocalVideoEnabled()
                    peersStateBeforeCall = peerMediaControl.peerAudioState()
                    if (audioWasEnabled == true) localMediaControl.setLocalAudioEnabled(false)
                    if (videoWasEnabled == true) localMediaControl.setLocalVideoEnabled(false)
                    peerMediaControl.setPeerAudioState(PeersMuteState.PEERS_MUTE, false)
                    onRoomUpdate(HMSRoomUpdate.ROOM_MUTED)
                }
                // With no mute before it, UNMUTE_ALL has nothing to restore and does nothing.
                PhoneCallEvents.UNMUTE_ALL -> peersStateBeforeCall?.let { before ->
                    if (audioWasEnabled == true) localMediaControl.setLocalAudioEnabled(true)
                    if (videoWasEnabled == true) localMediaControl.setLocalVideoEnabled(true)
                    peerMediaControl.setPeerAudioState(before, true)
                    // Cleared so the next call saves the state afresh.
                    peersStateBeforeCall = null
                    onRoomUpdate(HMSRoomUpdate.ROOM_UNMUTED)
                }
            }
        }
    }
}
