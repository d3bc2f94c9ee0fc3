/*
 * Sets and reads the peers' audio mute state, and the setter is also told whether the call has
 * ended.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.helpers

import live.hms.video.sdk.managers.local.muteonphonecall.PeersMuteState

interface IPeerMediaControl {
    fun setPeerAudioState(muteState: PeersMuteState, hasCallEnded: Boolean)
    fun peerAudioState() : PeersMuteState
}
