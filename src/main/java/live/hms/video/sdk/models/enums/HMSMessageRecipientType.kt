package live.hms.video.sdk.models.enums

/**
 * HMSMessageRecipientType defines the recipient of the messages.
 */
enum class HMSMessageRecipientType {
    /**
     * All the peers present in the room.
     */
    BROADCAST,

    /**
     * Only particular peer provided in the recipient's peer.
     */
    PEER,

    /**
     * All the peers matching the roles provided in recipient's roles, whether they are present in the room or not.
     */
    ROLES
}
