/*
 * Holds three string lists, for the admin, reader and writer groups.
 */
package live.hms.video.whiteboard

data class HMSWhiteboardPermissions(
    val admin: List<String>,
    val reader: List<String>,
    val writer: List<String>
)
