package live.hms.video.plugin.video

import live.hms.video.sdk.HMSPluginResultListener
import org.webrtc.VideoFrame

/**
 * Interface for a plugin that works on video frames
 */
interface HMSVideoPlugin {

    /**
     * Unique Name for each plugin. You can set whatever you necessary, make sure its unique
     */
    fun getName() : String

    /**
     * Checks if underlying hardware supports the tool/plugin
     */
    fun isSupported() : Boolean


    /**
     * Analytics times this through initWithTime, which records only the first call per plugin
     * name.
     */
    fun init()

    /**
     * TRANSFORM plugins feed frames back to the pipeline; ANALYZE plugins only read them.
     */
    val pluginType : HMSVideoPluginType



    /**
     * Processes every VideoFrame.
     *
     * @param input take the input frame and perform operations on it
     *
     * @param outputListener can be used to send processed frame back to WebRTC pipeline for rendering on local preview
     *
     * @param skipProcessing This api used when Video is used "Analyse" mode and its upto the plugin
     * to decide when to sample videoframes for analysis.
     */
    fun processVideoFrame(input: VideoFrame, outputListener: HMSPluginResultListener?, skipProcessing: Boolean?)


    /**
     * Ends the analysis session and release any resources involved.
     */
    fun stop()
}
