package live.hms.video.signal.init

import live.hms.video.sdk.IErrorListener

/**
 * Gets the fetched room layout, or the error that stopped the fetch.
 */
interface HMSLayoutListener : IErrorListener {
    /**
     * Called once the layout is fetched. Failures go to the error callback instead.
     */
    fun onLayoutSuccess(layoutConfig: HMSRoomLayout)
}
