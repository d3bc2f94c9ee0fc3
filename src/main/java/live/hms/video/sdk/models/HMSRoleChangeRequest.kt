/*
 * Pairs a suggested role with the peer who requested it, which may be null, and a token that code
 * outside this module cannot read.
 */
package live.hms.video.sdk.models

import live.hms.video.sdk.models.role.HMSRole

data class HMSRoleChangeRequest (
    val requestedBy: HMSPeer?,
    val suggestedRole: HMSRole,
    internal val token: String
)
