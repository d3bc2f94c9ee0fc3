/*
 * Callback contract for stats delivery: only onRTCStats must be implemented, while the four
 * per-track callbacks default to empty bodies, so implementers override just the ones they need.
 */
package live.hms.video.connection.stats

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer

interface HMSStatsObserver {
    fun onRTCStats(rtcStats: HMSRTCStatsReport)
    /**
     * hmsTrack and hmsPeer are nullable in every per-track callback, so handlers must cope with a
     * missing track or peer.
     */
    fun onLocalVideoStats(videoStats: HMSLocalVideoStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) {}
    fun onLocalAudioStats(audioStats: HMSLocalAudioStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) {}
    fun onRemoteVideoStats(videoStats: HMSRemoteVideoStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) {}
    fun onRemoteAudioStats(audioStats: HMSRemoteAudioStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) {}
}
