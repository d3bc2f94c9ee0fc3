/*
 * A single-method callback that receives an HMSWhiteboardUpdate, which is a Start or a Stop.
 */
package live.hms.video.whiteboard

interface HMSWhiteboardUpdateListener {
    fun onUpdate(hmsWhiteboardUpdate: HMSWhiteboardUpdate)
}
