/*
 * Collects timing and frame-rate statistics for each plugin, keyed by plugin name, and reports
 * them to the analytics service when the plugin is removed or fails. An entry is created when the
 * plugin is added. Timed init and processing calls, plus measured durations passed in, update its
 * averages and peaks. Then one stats or failure event is queued and flushed, and every map entry
 * for that name is dropped. The maps are plain HashMaps with no locking.
 */
package live.hms.video.plugin.video

import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSAction
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.events.MediaPluginsAnalyticsFactory
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.RunningAverage

class HMSVideoPluginAnalytics(var analyticsEventsService: AnalyticsEventsService) {
    companion object {
        const val TAG = "HMSVideoPluginAnalytics"
    }

    //String : plugin name, Long: Time taken for init method
    private var initTime: HashMap<String, Long> = HashMap()

    //Stores TimeStamp in millis when the plugin was added
    private var addedTimestamps:  HashMap<String, Long> = HashMap()

    //map representing avg processing time for every plugin in milliseconds
    private var processingAvgsWithMl = HashMap<String, RunningAverage>()

    //peak processing time in milliseconds
    private var peakValueWithMl = HashMap<String, Double>()

    //map representing avg processing time for every plugin in milliseconds
    private var processingAvgsWithoutMl = HashMap<String, RunningAverage>()

    //peak processing time in milliseconds
    private var peakValueWithoutMl = HashMap<String, Double>()

    private var pluginAdded = HashMap<String, Boolean>()

    // for each plugin, set the input and output framerate
    private var pluginInputFrameRate = HashMap<String, Int>()
    private var pluginFrameRate = HashMap<String, Int>()

    /**
     * Resets every statistic for the name, so a second call discards earlier averages and peaks. A
     * null plugin frame rate falls back to the input rate: input 30 with null gives 30 for both.
     */
    fun added(name: String, inputFrameRate: Int, pluginFrameRate : Int?) {
        pluginAdded[name] = true
        addedTimestamps[name] = System.currentTimeMillis()

        processingAvgsWithMl[name] = RunningAverage()
        processingAvgsWithoutMl[name] = RunningAverage()

        peakValueWithMl[name] = 0.0
        peakValueWithoutMl[name] = 0.0

        pluginInputFrameRate[name] = inputFrameRate

        if(pluginFrameRate != null) {
            this.pluginFrameRate[name] = pluginFrameRate
        }
        else {
            this.pluginFrameRate[name] = inputFrameRate
        }

    }

    fun removed(name : String) {
        if(pluginAdded.contains(name)) {
            val endTimestamp = System.currentTimeMillis()
            val durationMs = endTimestamp - (addedTimestamps[name]!!)
            // Integer division truncates to whole seconds, so 2999 ms gives 2.
            val durationInSec =(durationMs/ 1000)

            val loadTime = initTime[name]
            val avgProcessingTimeWithMl = processingAvgsWithMl[name]?.avg
            val avgProcessingTimeWithoutMl = processingAvgsWithoutMl[name]?.avg

            val inputFrameRate = pluginInputFrameRate[name]
            val pluginFrameRate = pluginFrameRate[name]

            HMSLogger.i(TAG, "pluginName = $name, duration = $durationInSec, loadTime = ${loadTime}, avgProcesstimeWithMl = ${avgProcessingTimeWithMl}, avgProcesstimeWithoutMl = ${avgProcessingTimeWithoutMl}, inputFR = ${inputFrameRate}, pluginFr = ${pluginFrameRate}")

            // Needs an init time stored by initWithTime for this name. The non-null assertions
            // throw NullPointerException if any value is missing.
            val event = MediaPluginsAnalyticsFactory.stats(name, durationInSec, loadTime!!, avgProcessingTimeWithMl!!, avgProcessingTimeWithoutMl!! ,peakValueWithMl[name]!!, peakValueWithoutMl[name]!!, inputFrameRate!!, pluginFrameRate!!)
            HMSLogger.i(TAG, "event got = $event, sending to service $analyticsEventsService")

            analyticsEventsService.queue(event).flush()

            clean(name)
        }
    }

    fun failure(name:String, error: HMSException) {
        // Reports at most once per session, because clean clears the added flag and a second
        // failure for the same name is then ignored.
        if(pluginAdded[name] == true) {
            analyticsEventsService.queue(MediaPluginsAnalyticsFactory.failure(name, error))
                .flush()
            clean(name)
        }
    }



    /**
     * Wrap video plugin's init method in this
     */
    fun initWithTime(name: String, initFn : () -> Unit) {
        // Init is timed once per name. Repeat calls skip initFn entirely until clean removes the
        // entry.
        if(initTime.containsKey(name)) {
            //if init is already called for this plugin, just log the previous time taken
            HMSLogger.i(TAG, "Plugin Already loaded $name, time it took: ${initTime[name]}")
            return
        }

        val timetaken: Long

        try {
            timetaken = timeInMs(initFn)
            HMSLogger.i(TAG, "Time taken for Plugin $name initialization : $timetaken")
        }
        catch (hmse : HMSException) {

            // Only HMSException is converted here. It is reported through failure, which also
            // clears this plugin's statistics, and the wrapped error is rethrown. No init time is
            // stored, and other exception types pass through unrecorded.
            val err = ErrorFactory.MediaPluginErrors.InitFailed(HMSAction.VIDEO_PLUGINS, "failed during initialization of plugin" + hmse.message)
            failure(name, err)
            throw err;
        }

        // timeInMs uses the wall clock, which can move backwards during the call; such negative
        // samples are dropped.
        if(timetaken >= 0) {
            this.initTime[name] = timetaken
        }
    }

    fun processWithTime (name: String, processFn: () -> Unit) {
        val timetaken: Long
        try {
            timetaken = timeInMs(processFn)
        }
        catch (hmse : HMSException) {

            val err = ErrorFactory.MediaPluginErrors.ProcessingFailed(
                HMSAction.VIDEO_PLUGINS,
                "Failed during processing of plugin" + hmse.message
            )

            HMSLogger.e(TAG, err.toString())
            failure(name, err)

            throw err
        }
        if(timetaken >= 0) {
            // Adds to the with-ML average only and leaves the peaks alone. The sample is ignored
            // if the name was never added.
            processingAvgsWithMl[name]?.add(timetaken)
        }
    }


    fun processTime(name : String, timeTakenWithMl : Long, timetakenWithoutMl : Long) {

        // Zero or negative samples are skipped, so a 0 ms reading never lowers the average. The
        // peak rises only when a sample exceeds it: peak 12.0 with sample 15 gives 15.0.
        if(timeTakenWithMl > 0) {
            processingAvgsWithMl[name]?.add(timeTakenWithMl)
            if(peakValueWithMl.contains(name)) {
                val peakTime = peakValueWithMl[name]
                if(peakTime!! < timeTakenWithMl) {
                    peakValueWithMl.set(name, timeTakenWithMl.toDouble())
                }
            }
        }

        if(timetakenWithoutMl > 0) {
            processingAvgsWithoutMl[name]?.add(timetakenWithoutMl)
            // The contains check keeps samples for names that were not added, or were already
            // cleaned, from creating a peak entry.
            if(peakValueWithoutMl.contains(name)) {
                val peakTime = peakValueWithoutMl[name]
                if(peakTime!! < timetakenWithoutMl) {
                    peakValueWithoutMl.set(name, timetakenWithoutMl.toDouble())
                }
            }
        }

    }


    fun timeInMs(processFn: () -> Unit): Long {
        //start time in milliseconds
        val start = System.currentTimeMillis()

        processFn()

        //elapsed time in milliseconds
        return System.currentTimeMillis() - start
    }

    /**
     * After this, removed and failure ignore the name until added runs again, and initWithTime
     * will run and time init anew.
     */
    fun clean(name: String) {
        addedTimestamps.remove(name)
        initTime.remove(name)
        processingAvgsWithMl.remove(name)
        peakValueWithMl.remove(name)
        peakValueWithoutMl.remove(name)
        processingAvgsWithoutMl.remove(name)

        pluginAdded.remove(name)

        pluginInputFrameRate.remove(name)
        pluginFrameRate.remove(name)
    }
}
