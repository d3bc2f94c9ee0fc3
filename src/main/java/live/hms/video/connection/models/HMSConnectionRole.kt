package live.hms.video.connection.models

public enum class HMSConnectionRole(public val value: Int) {
    /**
     * A connection with this role is responsible to negotiate the media streams propagating from the client.
     */
    PUBLISH(0),

    /**
     * A connection with this role is responsible to negotiate the media streams propagating to the client.
     */
    SUBSCRIBE(1);

    companion object {
        fun from(value: Int): HMSConnectionRole {
            // Rejects anything but 0 or 1 up front, so the else branch below is never reached.
            require(value == PUBLISH.value || value == SUBSCRIBE.value) {
                "HMSConnection Role can either be ${PUBLISH.value} or ${SUBSCRIBE.value}"
            }
            // Example: from(1) returns SUBSCRIBE; from(2) throws IllegalArgumentException.
            return when(value) {
                PUBLISH.value -> PUBLISH
                SUBSCRIBE.value -> SUBSCRIBE
                else -> throw IllegalStateException("value=$value expected to be either ${PUBLISH.value} or ${SUBSCRIBE.value}")
            }
        }
    }
}
