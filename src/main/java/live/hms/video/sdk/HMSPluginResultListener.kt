package live.hms.video.sdk

import org.webrtc.VideoFrame

/**
 * Receives per-run timings and the output frame from video plugins; the output may be null.
 */
interface HMSPluginResultListener {
    /**
     * time break-down of the video plugins executed
     */
    fun onTimeTaken(timeObject: ProcessTimeVariables)

    /**
     * returns the output of the plugin executed
     */
    fun onOutputResult(output: VideoFrame?)
}
