/*
 * Sends a message as a broadcast through the transport and reports the result to the message
 * listener, which gets the original message back on success.
 */
package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.jsonrpc.models.HMSParams

class SDKDelegateSendCoroutine(
    private val hmsMessage: HMSMessage,
    private val delegate: SDKDelegate,
    private val hmsMessageResultListener: HMSMessageResultListener
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The peer ID is null when no single recipient peer is set; roles are sent as their
            // names only.
            delegate.transportLayer.sendMessage(
                HMSParams.SendBroadcast(
                    HMSNotifications.BroadcastInfo(hmsMessage.message, hmsMessage.type),
                    hmsMessage.recipient.recipientPeer?.peerID,
                    hmsMessage.recipient.recipientRoles.map { it.name })
            )
            // Success is reported only after sendMessage returns; only HMSException is caught, so
            // any other exception escapes to the caller.
            hmsMessageResultListener.onSuccess(hmsMessage)
        } catch (e: HMSException) {
            hmsMessageResultListener.onError(e)
        }
    }

}
