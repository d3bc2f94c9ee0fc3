/*
 * Names five kinds of transport failure and, in a companion map, lists for each kind the other
 * kinds it depends on.
 */
package live.hms.video.transport.models

internal enum class TransportFailureCategory {
    ConnectFailed,
    SignalDisconnect,
    JoinAPIFailed,
    PublishIceConnectionFailed,
    SubscribeIceConnectionFailed;

    companion object {
        /**
         * JoinAPIFailed and both ICE failure kinds each list only SignalDisconnect, while
         * ConnectFailed and SignalDisconnect list none.
         */
        val dependencies = hashMapOf<TransportFailureCategory, Array<TransportFailureCategory>>(
            ConnectFailed to arrayOf(),
            SignalDisconnect to arrayOf(),
            JoinAPIFailed to arrayOf(SignalDisconnect),
            PublishIceConnectionFailed to arrayOf(SignalDisconnect),
            SubscribeIceConnectionFailed to arrayOf(SignalDisconnect)
        )
    }
}
