/*
 * Start and Stop each carry an HMSWhiteboard, and, being sealed, a when over them is exhaustive.
 */
package live.hms.video.whiteboard

sealed class HMSWhiteboardUpdate {
    data class Start(val whiteboard: HMSWhiteboard) : HMSWhiteboardUpdate()
    data class Stop(val whiteboard: HMSWhiteboard) : HMSWhiteboardUpdate()
}
