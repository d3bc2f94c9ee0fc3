/*
 * Runs a real WebRTC offer and answer between a publish and a subscribe connection under
 * Robolectric, with one RecordingSignal standing in for the server. Local audio and video tracks
 * are added to the publish side as transceivers, and negotiate copies the offer and the answer
 * across. The subscribe observer pushes each raised or dropped track into a channel that the test
 * reads under a timeout, and both observers complete a deferred when ICE reaches CONNECTED. After
 * the track checks, the video sender is removed and a second negotiation must report its removal;
 * then both connections are closed.
 */
package live.hms.video.connection

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import live.hms.video.connection.models.HMSConfiguration
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.publish.HMSPublishConnection
import live.hms.video.connection.publish.IPublishConnectionObserver
import live.hms.video.connection.subscribe.HMSSubscribeConnection
import live.hms.video.connection.subscribe.ISubscribeConnectionObserver
import live.hms.video.connection.subscribe.RemoteTrackFactory
import live.hms.video.factories.MediaConstraintsFactory
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.PeerConnection

/**
 * The publish connection offers the local tracks; a subscribe connection takes that offer as the
 * server's offer carrying them, answers it, and raises each track to its observer as a remote one.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionNegotiationTest {

    /**
     * The channels are unlimited, so the observers' sends never suspend while waiting for the test
     * to receive, and tracks are read in arrival order.
     */
    private val added = Channel<HMSTrack>(Channel.UNLIMITED)
    private val removed = Channel<HMSTrack>(Channel.UNLIMITED)
    /**
     * Only the first CONNECTED completes each deferred; later complete calls on a completed
     * deferred are ignored, so repeated CONNECTED states do no harm.
     */
    private val publishConnected = CompletableDeferred<Unit>()
    private val subscribeConnected = CompletableDeferred<Unit>()

    private val publishObserver = object : IPublishConnectionObserver {
        // Negotiation is driven by hand through negotiate, so this callback does nothing.
        override suspend fun onRenegotiationNeeded() {}

        override suspend fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            if (newState == PeerConnection.IceConnectionState.CONNECTED) publishConnected.complete(Unit)
        }
    }

    private val subscribeObserver = object : ISubscribeConnectionObserver {
        override suspend fun onApiChannelMessage(message: String) {}

        override suspend fun onTrackAdd(track: HMSTrack) {
            added.send(track)
        }

        override suspend fun onTrackRemove(track: HMSTrack) {
            removed.send(track)
        }

        override suspend fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            if (newState == PeerConnection.IceConnectionState.CONNECTED) subscribeConnected.complete(Unit)
        }
    }

    @Test
    fun theOfferedTracksReachTheSubscribeObserverAsRemoteTracks() = runBlocking {
        val (audioTrack, videoTrack) = makeLocalTracks(RuntimeEnvironment.getApplication())
        val signal = RecordingSignal()
        val config = HMSConfiguration(emptyList())
        val publish = HMSPublishConnection(signal, config, publishObserver)
        // Both connections share one signal, so its trickles list gathers candidates from both
        // sides, which the role check relies on.
        val subscribe = HMSSubscribeConnection(signal, config, subscribeObserver, RemoteTrackFactory { _, _ -> false })

        // The transceivers must exist before negotiate so that the first offer carries both
        // tracks.
        audioTrack.stream.addTransceiver(publish, audioTrack)
        videoTrack.stream.addTransceiver(publish, videoTrack)
        negotiate(publish, subscribe)

        // Both receives share one five-second budget, and associateBy keys the tracks by id, so
        // the checks hold in either arrival order; the key assertion requires remote ids equal to
        // the local ones.
        val remote = withTimeout(5_000) { listOf(added.receive(), added.receive()) }.associateBy { it.trackId }
        assertEquals(setOf(audioTrack.trackId, videoTrack.trackId), remote.keys)
        assertTrue(remote[audioTrack.trackId] is HMSRemoteAudioTrack)
        assertTrue(remote[videoTrack.trackId] is HMSRemoteVideoTrack)
        // The remote audio track must report the publisher's stream id, so the stream id has to
        // travel in the offer.
        assertEquals(audioTrack.stream.id, remote.getValue(audioTrack.trackId).stream.id)

        // Both awaits share one five-second budget and run only after the tracks have arrived.
        withTimeout(5_000) {
            publishConnected.await()
            subscribeConnected.await()
        }
        assertEquals(PeerConnection.IceConnectionState.CONNECTED, publish.iceConnectionState)
        // Each side trickles its own candidate, tagged with its role (target 0 and 1).
        assertEquals(setOf(HMSConnectionRole.PUBLISH, HMSConnectionRole.SUBSCRIBE), signal.trickles.map { it.role }.toSet())

        // Unpublishing the video track takes it off the subscribe side too.
        videoTrack.stream.removeSender(publish, videoTrack)
        // Removing the sender changes only the publish side; the subscribe side learns of the
        // removal only through this second offer and answer.
        negotiate(publish, subscribe)
        assertEquals(videoTrack.trackId, withTimeout(5_000) { removed.receive() }.trackId)

        publish.close()
        subscribe.close()
    }

    /** The subscribe connection answers the publish offer the way the transport answers a server offer. */
    private suspend fun negotiate(publish: HMSPublishConnection, subscribe: HMSSubscribeConnection) {
        // The steps follow the offer/answer order: the publisher sets its own offer, the
        // subscriber applies it as remote before it can create an answer, and the answer set back
        // on the publisher completes the round.
        val offer = publish.createOffer(MediaConstraintsFactory.makePublishOfferConstraints())
        publish.setLocalDescription(offer)
        subscribe.setRemoteDescription(offer)
        val answer = subscribe.createAnswer(MediaConstraintsFactory.makeSubscribeAnswerConstraints())
        subscribe.setLocalDescription(answer)
        publish.setRemoteDescription(answer)
    }
}
