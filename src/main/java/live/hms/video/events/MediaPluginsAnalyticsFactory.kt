/*
 * Builds AnalyticsEvent values for media plugins. A failure event is built at ERROR level and a
 * stats event at INFO level, and each carries the plugin name among its properties.
 */
package live.hms.video.events

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

// A factory to generate media plugin analytics like failure, stats etc.
object MediaPluginsAnalyticsFactory {

    fun failure(pluginName: String, error: HMSException): AnalyticsEvent {
        return AnalyticsEvent(
            "mediaPlugin.failed",
            HMSAnalyticsEventLevel.ERROR,
            false,
            hashMapOf<String, Any>("plugin_name" to pluginName).apply {
                // The error's properties are merged after plugin_name, so a plugin_name key from
                // the error would overwrite the given name.
                putAll(error.toAnalyticsProperties())
            }
        )
    }

    fun stats(
        pluginName: String,
        duration: Long,
        loadTime: Long,
        avgProcessingTimeWithMl: Double,
        avgProcessingTimeWithoutMl: Double,
        peakValueWithMl: Double,
        peakValueWithoutMl: Double,
        inputFrameRate: Int,
        pluginFrameRate: Int
    ): AnalyticsEvent {
        // Values keep their numeric types in the map: Longs for duration and load time, Doubles
        // for the average and peak processing times, and Ints for the frame rates.
        return AnalyticsEvent(
            "mediaPlugin.stats",
            HMSAnalyticsEventLevel.INFO,
            false,
            hashMapOf(
                "plugin_name" to pluginName,
                "duration" to duration,
                "load_time" to loadTime,
                "avg_processing_time" to avgProcessingTimeWithMl,
                "avg_processing_time_withoutML" to avgProcessingTimeWithoutMl,
                "peak_processing_time" to peakValueWithMl,
                "peak_processing_time_withoutML" to peakValueWithoutMl,
                "input_frame_rate" to inputFrameRate,
                "plugin_frame_rate" to pluginFrameRate,

                )
        )
    }
}
