package live.hms.video.whiteboard

import live.hms.video.sdk.models.HMSPeer

/**
 * Only id, isOwnedLocally and url must be given; title and owner may be null, and state defaults to
 * Stopped.
 */
data class HMSWhiteboard(
    val id: String,
    val title : String? = null,
    val owner: HMSPeer? = null,
    val isOwnedLocally: Boolean,
    val url: String,
    val state: State = State.Stopped
)
