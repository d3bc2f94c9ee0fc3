package live.hms.video.sdk.models

/**
 * Wrapper message sent in chat,
 *
 * hence the sender details and message details are wrapped in this message instance
 *
 * @property message - the actual text message body of this message
 * @property type - the user defined or application defined message type, this could be used to differentiate between messages sent for different purpose
 * @property sender - the sender of this message
 * @property recipient - various recipient object denoting the recipient of this message
 */
data class HMSMessage internal constructor(
    val message: String,

    val type: String,

    val recipient: HMSMessageRecipient = HMSMessageRecipient(),

    var serverReceiveTime: Long,

    var sender: HMSPeer

)
