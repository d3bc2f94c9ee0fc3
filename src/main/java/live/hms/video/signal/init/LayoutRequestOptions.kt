package live.hms.video.signal.init

/**
 * A null endpoint leaves the layout request at its default address.
 */
data class LayoutRequestOptions(
    val endpoint: String?
)
