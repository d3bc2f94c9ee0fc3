/*
 * Holds a message's addressing: an optional peer, a list of roles and a type, which defaults to
 * BROADCAST with no peer and no roles.
 */
package live.hms.video.sdk.models

import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.role.HMSRole

class HMSMessageRecipient(
    var recipientPeer: HMSPeer? = null,
    var recipientRoles: List<HMSRole> = arrayListOf(),
    var recipientType: HMSMessageRecipientType = HMSMessageRecipientType.BROADCAST,
)
