package live.hms.video.whiteboard

/**
 * Sealed, so a when over Start and Stop needs no else branch.
 */
sealed class HMSWhiteboardUpdate {
    data class Start(val hmsWhiteboard: HMSWhiteboard) : HMSWhiteboardUpdate()
    data class Stop(val hmsWhiteboard: HMSWhiteboard) : HMSWhiteboardUpdate()
}
