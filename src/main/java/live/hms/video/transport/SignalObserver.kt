package live.hms.video.transport

import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.error.HMSException
import live.hms.video.factories.MediaConstraintsFactory
import live.hms.video.signal.ISignalEventsObserver
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

/**
 * The transport's listener on the signal: a server offer is answered on the subscribe connection,
 * a trickle goes to the connection it names, notifications go to the transport's observer, a
 * server error ends the session and a dropped socket goes to the retry scheduler.
 */
internal class SignalObserver(private val transport: HMSTransport) : ISignalEventsObserver {

    override suspend fun onOffer(jsep: HMSSessionDescription) {
        try {
            transport.subscribeConnection.run {
                // Candidates can only be added after the remote description is set, so earlier
                // ones wait in candidates.
                setRemoteDescription(jsep.native())
                // Candidates that came before this offer are handed over now.
                candidates.forEach { addIceCandidate(it) }
                // Cleared so that a later offer does not add the same candidates twice.
                candidates.clear()
                val answer = createAnswer(MediaConstraintsFactory.makeSubscribeAnswerConstraints())
                // The local description is set before the answer is sent, so the connection
                // already holds what the server receives.
                setLocalDescription(answer)
                signal.answer(HMSSessionDescription.from(answer))
            }
        } catch (e: HMSException) {
            // An offer that arrives while the connection closes on leave has nothing to answer.
            HMSLogger.e(TAG, "onOffer: could not answer the server's offer", e)
        }
    }

    override fun onTrickle(trickle: HMSTrickle) {
        when (trickle.role) {
            HMSConnectionRole.PUBLISH -> transport.publishConnection.addIceCandidate(trickle.candidate.native())
            HMSConnectionRole.SUBSCRIBE -> transport.subscribeConnection.addIceCandidate(trickle.candidate.native())
        }
    }

    override fun onNotification(message: JsonObject) {
        transport.observer.onNotification(message)
    }

    override fun onServerError(error: HMSException) {
        // Failed is reported first. The leave runs later in a launched coroutine, so the observer
        // sees the error before teardown.
        transport.observer.onStateChange(TransportState.Failed, error)
        HMSCoroutineScope.launch { transport.leaveOnServerError() }
    }

    override fun onFailure(exception: HMSException) {
        // Launched so the socket callback returns at once. The retry handling runs in
        // HMSCoroutineScope.
        HMSCoroutineScope.launch { transport.handleSignalDisconnect(exception) }
    }

    companion object {
        private const val TAG = "SignalObserver"
    }
}
