/*
 * Sits between a WebRTC VideoSource and its sink and runs captured frames through named video
 * plugins before they reach the sink. The first successful add installs a VideoProcessor on the
 * source. That processor sends each captured frame to pluginsProcessing, which walks the plugins
 * in the order they were added, or straight to the sink while none are registered. Each plugin
 * name keys a set of parallel maps holding its target frame rate, frame-skip counters and
 * processing-time stats, and add, remove and clean keep these maps in step. Transform plugins
 * report their timings back, and a plugin that stays slow can have its rate lowered to 10 fps.
 */
package live.hms.video.plugin.video

import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSAction
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSPluginResultListener
import live.hms.video.sdk.ProcessTimeVariables
import live.hms.video.utils.HMSLogger
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import kotlin.math.ceil

/**
 * source is the video source whose processor gets replaced; eventsService is used only to build
 * the plugin analytics helper.
 */
class HMSVideoPluginsManager(var source: VideoSource, eventsService: AnalyticsEventsService) {

    /**
     * True once setVideoProcessor has installed the processor; clean resets it so the next add
     * installs it again.
     */
    private var isProcessorSet = false
    /**
     * Sink handed over by WebRTC through setSink; every forwarded frame and every plugin output
     * frame goes here.
     */
    private var localSink: VideoSink? = null
    /**
     * Capture rate set through setInputFps. It stays 0 until then, which makes every skip count 0,
     * so plugins see every frame.
     */
    private var inputFrameRate = 0
    /**
     * Plugin names in add order; the frame loop walks this list and looks each name up in
     * pluginsMap.
     */
    private val plugins = arrayListOf<String>()
    private val pluginsMap = HashMap<String, HMSVideoPlugin>()
    /**
     * Same plugins held as objects and returned as-is by getPlugins.
     */
    private val pluginsObjectList = arrayListOf<HMSVideoPlugin>()
    private val pluginsAvgProcessingTime = HashMap<String, Double>()
    private val pluginsProcessingTimeExceedsSafeLimitCount = HashMap<String, Long>()
    private val pluginsFrameRate = HashMap<String, Int>()
    private val analytics = HMSVideoPluginAnalytics(eventsService)
    private var pluginAddInProgress = false

    /**
     * Per plugin, the number of frames to skip between processed frames, and the running count
     * that checkIfSkipRequired compares against it.
     */
    private val pluginNumFramesToSkip = HashMap<String, Int>()
    private val pluginNumFramesSkipped = HashMap<String, Int>()

    companion object {
        const val TAG = "HMSVideoPluginsManager"
        // Number of over-limit average updates tolerated before checkIfPluginFpsChangeNeeded drops
        // a plugin to 10 fps; the 31st update in a row triggers the drop.
        const val MAX_CONSEQUENT_TIME_VALUE = 30
    }

    fun addPlugin(plugin: HMSVideoPlugin, resultListener: HMSActionResultListener, pluginFrameRate: Int) {
        // Guards against a nested add while another one is running; a nameless plugin is ignored
        // here rather than reported.
        if (pluginAddInProgress) {
            val pluginName = plugin.getName()
            if(pluginName.isEmpty()) {
                HMSLogger.w(TAG, "no name provided by the plugin")
                return
            }
            val exception = ErrorFactory.MediaPluginErrors.AddAlreadyInProgress(
                HMSAction.VIDEO_PLUGINS,
                "Add Plugin is already in Progress"
            )
            analytics.failure(pluginName, exception)
            HMSLogger.w(TAG, "can't add another plugin when previous add is in progress")
            throw exception
        }

        // The finally block clears the flag whether the add succeeds, returns early or throws.
        pluginAddInProgress = true
        try {
            addPluginInternal(plugin, resultListener, pluginFrameRate)
        } catch (ex: HMSException) {
            throw ex
        } finally {
            pluginAddInProgress = false
        }
    }

    private fun setVideoProcessor() {
        source.setVideoProcessor(object : VideoProcessor {
            override fun onFrameCaptured(frame: VideoFrame?) {
                // Once no plugins are left, the processor stays installed but frames go straight
                // to the sink.
                if (plugins.size > 0) {
                    pluginsProcessing(frame)
                } else {
                    localSink?.onFrame(frame)
                }
            }

            // WebRTC calls this with the downstream sink; until then, the null-safe sink calls
            // drop the frames.
            override fun setSink(sink: VideoSink?) {
                localSink = sink
                HMSLogger.d(TAG, "set local sink")
            }

            override fun onCapturerStarted(success: Boolean) {
            }

            override fun onCapturerStopped() {
            }
        })
    }

    private fun addPluginInternal(plugin: HMSVideoPlugin, resultListener: HMSActionResultListener, pluginFrameRate: Int) {

        val pluginName = plugin.getName()
        // Plugins with an empty name or a duplicate name return without calling resultListener.
        if(pluginName.isEmpty()) {
            HMSLogger.w(TAG, "no name provided by the plugin")
            return
        }

        if (pluginsMap.containsKey(pluginName)) {
            HMSLogger.w(TAG, "plugin - ${plugin.getName()} already added.")
            return
        }
        var numFramesToSkip = 0
        if(pluginFrameRate > 0) {
            HMSLogger.i(TAG, "adding plugin ${plugin.getName()} with framerate $pluginFrameRate")
            pluginsFrameRate[pluginName] = pluginFrameRate
            // With a 30 fps input and a 10 fps plugin, ceil(3.0) - 1 = 2 frames are skipped per
            // processed one. With a 24 fps input and a 10 fps plugin, ceil(2.4) - 1 is also 2, so
            // the plugin actually sees 8 fps. A plugin rate at or above the input rate skips
            // nothing.
            if (pluginFrameRate < inputFrameRate) {
                numFramesToSkip =
                    (ceil(inputFrameRate.toDouble() / pluginFrameRate.toDouble()) - 1).toInt()
            }
            analytics.added(pluginName, inputFrameRate, pluginFrameRate)
        } else {
            pluginsFrameRate[pluginName] = 0
            HMSLogger.i(TAG, "adding plugin ${plugin.getName()}")
            analytics.added(pluginName, inputFrameRate, null)
        }
        HMSLogger.i(TAG, "numFrames to skip processing $numFramesToSkip")
        pluginNumFramesToSkip[pluginName] = numFramesToSkip
        // Seeding the skipped count with the skip target makes the very first frame a processed
        // one instead of a skipped one.
        pluginNumFramesSkipped[pluginName] = numFramesToSkip
        pluginsAvgProcessingTime[pluginName] = 0.0
        pluginsProcessingTimeExceedsSafeLimitCount[pluginName] = 0L

        if (!plugin.isSupported()) {
            val exception = ErrorFactory.MediaPluginErrors.PlatformNotSupported(
                HMSAction.VIDEO_PLUGINS,
                "platform not supported"
            )
            analytics.failure(pluginName, exception)
            HMSLogger.i(TAG, "Platform/Resolution is not supported for plugin - " + plugin.getName())
            throw exception
        }

        try {
            analytics.initWithTime(pluginName) {
                plugin.init()
            }
            // The plugin is registered only after init returns. If init throws, the plugin is
            // absent from pluginsMap, and removePlugin just logs that it was not found.
            plugins.add(pluginName)
            pluginsObjectList.add(plugin)
            pluginsMap[pluginName] = plugin
            // The processor is installed once, on the first successful add.
            if (!isProcessorSet) {
                HMSLogger.d(TAG, "setting video processor")
                setVideoProcessor()
                HMSLogger.d(TAG, "source set on processor $source")
                isProcessorSet = true
            }
            resultListener.onSuccess()
        } catch (ex: HMSException) {
            HMSLogger.e(TAG, "failed to add plugin", ex)
            removePlugin(plugin)
            throw ex
        }
    }

    fun pluginsProcessing(frame: VideoFrame?) {
        try {
            processFramesThroughPlugins(frame)
        } catch (ex: HMSException) {
            HMSLogger.e(TAG, "error in plugins loop", ex)
            throw ex
        }
    }

    private fun processFramesThroughPlugins(frame: VideoFrame?) {
        // Plugins do not chain: each one receives the same captured frame and sends its own output
        // to the same sink.
        for (name in plugins) {
            val plugin = pluginsMap[name] ?: continue
            try {
                // This runs for every plugin type before the type check, so the skip counters
                // advance on every frame.
                val skipProcessing = checkIfSkipRequired(name)
                if (plugin.pluginType == HMSVideoPluginType.TRANSFORM) {
                    // A transform plugin gets the skip flag and decides itself what to emit; its
                    // output buffer is released right after the sink takes the frame.
                    plugin.processVideoFrame(frame!!, object: HMSPluginResultListener{
                        override fun onOutputResult(output: VideoFrame?) {
                            localSink?.onFrame(output)
                            output?.buffer?.release()
                        }

                        override fun onTimeTaken(timeObject: ProcessTimeVariables) {
                            analytics.processTime(name, timeObject.timeTakenWithML, timeObject.timeTakenWithoutML)
                            HMSLogger.v(TAG, "Total time taken by processing frame with ML ${timeObject.timeTakenWithML}ms")
                            HMSLogger.v(TAG, "Total time taken by processing frame without ML ${timeObject.timeTakenWithoutML}ms")
                            checkIfPluginFpsChangeNeeded(name, timeObject.timeTakenWithML)
                        }
                    }, skipProcessing)
                } else if (plugin.pluginType == HMSVideoPluginType.ANALYZE) {
                    // An analyze plugin is not called on skipped frames, but the unchanged frame
                    // is forwarded to the sink either way.
                    if(!skipProcessing) {
                        analytics.processWithTime(name) {
                            plugin.processVideoFrame(frame!!, null, false)
                        }
                    }
                    localSink?.onFrame(frame)
                }
            } catch (ex: HMSException) {
                HMSLogger.e(TAG, "error in processing plugin $name", ex)
                ex.message.let { ErrorFactory.MediaPluginErrors.ProcessingFailed(HMSAction.VIDEO_PLUGINS, "Failed during processing of plugin" + ex.message) }
                HMSLogger.e("HMSVideoPluginAnalytics", ex.toString())
                analytics.failure(name, ex)
                // Rethrowing right after removePlugin exits the loop, so the plugins list is not
                // iterated again after it has changed.
                removePlugin(plugin)
                throw ex
            }
        }
    }

    /**
     * Returns quietly for names that are not registered. Otherwise it drops every per-name entry,
     * then stops the plugin and reports the removal to analytics.
     */
    fun removePlugin(plugin: HMSVideoPlugin) {
        val pluginName = plugin.getName()
        if (!pluginsMap.containsKey(pluginName)) {
            HMSLogger.w(TAG, "plugin - $pluginName not found to remove.")
            return
        }
        HMSLogger.i(TAG, "removing plugin $pluginName")
        pluginsObjectList.remove(plugin)
        removePluginEntry(pluginName)
        if (plugins.size == 0) {
            HMSLogger.i(TAG, "No plugins left, stopping processing")
        }
        plugin.stop()
        analytics.removed(pluginName)
    }

    /**
     * Returns the internal list itself, so callers see later adds and removals.
     */
    fun getPlugins(): ArrayList<HMSVideoPlugin> {
        return pluginsObjectList
    }

    // Drops a slow plugin running at 11-15 fps down to 10 fps once its average time stays too high
    fun checkIfPluginFpsChangeNeeded(name: String, timeTakenWithML: Long) {
        // Non-positive timings are ignored, and the first sample only seeds the average. Later
        // samples update the average only for plugins whose rate is 11 to 15, so plugins added
        // without a rate are never throttled.
        if (timeTakenWithML > 0L) {
            if (pluginsAvgProcessingTime[name] == 0.0) {
                pluginsAvgProcessingTime[name] = timeTakenWithML.toDouble()
            } else if (pluginsFrameRate.containsKey(name) && (11..15).contains(
                    pluginsFrameRate[name]
                )
            ) {
                // Each update is the mean of the new sample and the old average. For example, an
                // average of 80 and a sample of 120 give 100, which is not above 100, so the count
                // resets.
                pluginsAvgProcessingTime[name] =
                    ((timeTakenWithML.plus(pluginsAvgProcessingTime[name]!!) / 2))
                if (pluginsAvgProcessingTime[name]!! > 100 && pluginsProcessingTimeExceedsSafeLimitCount.containsKey(name)) {
                    pluginsProcessingTimeExceedsSafeLimitCount[name] =
                        pluginsProcessingTimeExceedsSafeLimitCount[name]!!.plus(1)
                    // After the drop the rate is 10, which is outside 11 to 15, so this plugin's
                    // average is never updated again. With a 30 fps input, the new skip count is
                    // ceil(3.0) - 1 = 2.
                    if (pluginsProcessingTimeExceedsSafeLimitCount[name]!! > MAX_CONSEQUENT_TIME_VALUE) {
                        HMSLogger.i(TAG, "Reducing the plugin Frame Rate to 10")
                        pluginsFrameRate[name] = 10
                        val numFramesToSkip =
                            (ceil(inputFrameRate.toDouble() / pluginsFrameRate[name]!!.toDouble()) - 1).toInt()
                        pluginNumFramesToSkip[name] = numFramesToSkip
                        pluginNumFramesSkipped[name] = numFramesToSkip
                    }
                } else {
                    pluginsProcessingTimeExceedsSafeLimitCount[name] = 0L
                }
            }
        }
    }


    fun clean() {
        // Iterates over a copy because removePlugin deletes from pluginsMap during the loop.
        for((name, plugin) in pluginsMap.toMap()) {
            removePlugin(plugin)
            analytics.clean(name)
        }
        pluginsMap.clear()
        pluginNumFramesSkipped.clear()
        pluginNumFramesToSkip.clear()
        plugins.clear()
        pluginsObjectList.clear()
        pluginsAvgProcessingTime.clear()
        pluginsProcessingTimeExceedsSafeLimitCount.clear()
        pluginsFrameRate.clear()
        // Detaching the processor and resetting the flag lets the next addPlugin install a fresh
        // processor.
        isProcessorSet = false
        source.setVideoProcessor(null)
    }

    fun setInputFps(inputFps: Int) {
        // Only skip counts computed afterwards use the new rate; plugins already added keep their
        // current counts.
        inputFrameRate = inputFps
    }

    private fun removePluginEntry(name: String) {
        plugins.remove(name)
        pluginsMap.remove(name)
        pluginNumFramesToSkip.remove(name)
        pluginNumFramesSkipped.remove(name)
        pluginsAvgProcessingTime.remove(name)
        pluginsProcessingTimeExceedsSafeLimitCount.remove(name)
        pluginsFrameRate.remove(name)
    }

    // Lets the plugin process one frame after every run of numFramesToSkip skipped frames
    private fun checkIfSkipRequired(name: String): Boolean {
        var skip = false
        // The !! lookups need the name to be registered. With a skip target of 2, the count goes 2
        // (process, reset to 0), 0 (skip, becomes 1), 1 (skip, becomes 2), 2 (process), so one
        // frame in three is processed.
        if(pluginNumFramesSkipped[name]!! < pluginNumFramesToSkip[name]!!) {
            skip = true
            pluginNumFramesSkipped[name] = pluginNumFramesSkipped[name]!!.plus(1)
        } else {
            skip = false
            pluginNumFramesSkipped[name] = 0
        }
        return skip
    }
}
