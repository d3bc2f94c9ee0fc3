/*
 * Handles speaker-list notices by first passing every list to the audio observer as speaker
 * objects, then treating the first entry as the dominant speaker. The last dominant peer is kept
 * in currentDominantSpeaker, so BECAME_DOMINANT_SPEAKER is emitted only when it changes. An empty
 * list always emits NO_DOMINANT_SPEAKER and clears it. close drops both the observer and that
 * state.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.HMSAudioListener
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.utils.HMSLogger
import java.io.Closeable

internal class ActiveSpeakerManager(
    override val store: SDKStore
) : IManager<HMSNotifications.SpeakerList>, Closeable {

    companion object {
        private const val TAG = "ActiveSpeakerManager"
    }

    var audioObserver : HMSAudioListener? = null
    private var currentDominantSpeaker: HMSPeer? = null

    override fun manage(params: HMSNotifications.SpeakerList): List<SDKUpdate> {

        // This runs before the local peer check, so levels reach the observer even when no update
        // can be built.
        audioObserver?.onAudioLevelUpdate(params.speakers.map {
            it.toHmsSpeaker(store)
        }.toTypedArray())

        val dominantSpeakerList = ArrayList<SDKUpdate>()
        store.localPeer?.let { localPeer ->
            if (params.speakers.isEmpty()) {
                dominantSpeakerList.add(SDKUpdate.Peer(HMSPeerUpdate.NO_DOMINANT_SPEAKER, localPeer))
                currentDominantSpeaker = null
            } else {
                val dominantSpeaker = params.speakers[0]
                val peer = if (dominantSpeaker.peerId == localPeer.peerID) {
                    localPeer
                } else {
                    store.getPeerById(dominantSpeaker.peerId)
                }

                when (peer) {
                    null -> {
                        HMSLogger.e(TAG, "onActiveSpeakerInfoReceived: no peer found for $dominantSpeaker, store=$store")
                        // An unknown speaker leaves currentDominantSpeaker as it was and adds no
                        // update.
                        return@let
                    }
                    else -> {
                        // Example: lists led by A, then A again, then B give one update for A and
                        // one for B.
                        if (peer != currentDominantSpeaker) {
                            dominantSpeakerList.add(SDKUpdate.Peer(HMSPeerUpdate.BECAME_DOMINANT_SPEAKER, peer))
                            currentDominantSpeaker = peer

                        }
                    }
                }
            }
        } ?: HMSLogger.e(TAG, "Local Peer is null")
        return dominantSpeakerList
    }

    override fun close() {
        audioObserver = null
        currentDominantSpeaker = null
    }
}
