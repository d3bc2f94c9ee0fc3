/*
 * Carries the settings for creating a poll; only title and category have no defaults.
 */
package live.hms.video.polls.models

/**
 * pollId, vote and responses default to null, and duration defaults to zero.
 */
data class HmsPollCreationParams(
    val pollId: String? = null,
    val title: String,
    val duration: Long = 0,
    val anonymous: Boolean = false,
    val visibility: Boolean = true,
    val locked: Boolean = false,
    val mode: HmsPollUserTrackingMode = HmsPollUserTrackingMode.USER_ID,
    val vote: List<String>? = null,
    val responses: List<String>? = null,
    val category: HmsPollCategory,
)
