/*
 * Times the SDK's preview and join steps and reports them as analytics events. start stores a
 * wall-clock timestamp under an event type's value, and end replaces it with the elapsed
 * milliseconds, so an entry is a duration only after end. flushJoin removes the join-call
 * duration, sends it with every other recorded entry, and then empties the map. Preview is timed
 * separately by startPreview and firePreviewPerformanceMeasurementEvent, and startPreview also
 * marks the next join event as preceded by a preview. close clears both the map and that mark.
 */
package live.hms.video.sdk.models

import java.io.Closeable
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.withContext

import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSCoroutineScope

/**
 * Class PerformanceMeasurement encapsulates the logic for measuring performance of certain operations.
 * It does it in the following way
 * - Before Hms.preview call startPreview, then call firePreviewPerformanceMeasurementEvent once preview has finished
 * - Around Hms.join capture durations with start/end and then call flushJoin to send them
 * - close resets the recorded measurements
 *
 **/
class PerformanceMeasurement(private var analyticsEventsService: AnalyticsEventsService) : Closeable {
    // key: EVENT_TYPE value (or a property name), value: milliseconds
    private val eventMap = ConcurrentHashMap<String, Long>()
    private var previewStartTime: Long = 0
    private var isPreviewCalled = false

    internal fun start(eventType: EVENT_TYPE) {
        eventMap[eventType.value] = System.currentTimeMillis()
    }

    internal fun end(eventType: EVENT_TYPE) = apply {
        val ended = System.currentTimeMillis()
        val startTime = try {
            eventMap[eventType.value]
        } catch (ex: NullPointerException) {
            null
        }

        // If start was called at 1000 and end runs at 1250, the entry becomes 250. Without a prior
        // start, nothing is stored and only an error is logged.
        startTime?.let {
            eventMap[eventType.value] = ended - it
        } ?: HMSLogger.e("PerformanceJoinEvents", "Error recording ending ${eventType}")
    }

    internal suspend fun flushJoin(success: Boolean) = withContext(HMSCoroutineScope.coroutineContext) {
        val propertyName = "time"

        val time: Long? = try {
            eventMap.remove(EVENT_TYPE.JOIN_CALL.value)
        } catch (e: NullPointerException) {
            null
        }

        val isPreviewCalledCopy = isPreviewCalled

        // Without a join-call duration, the whole batch is dropped, but the map is still cleared
        // below.
        if (time != null) {
            // Any other recorded entries, such as durations of other steps, go into the event
            // properties beside the join time, which is sent as a string.
            val properties: HashMap<String, Any> = eventMap.toMap(HashMap())
            properties[propertyName] = time.toString()
            properties["is_preview_called"] = isPreviewCalledCopy

            HMSLogger.d("PerformanceJoinEvents", "Sending event: $time ${properties}")

            analyticsEventsService.queue(
                AnalyticsEventFactory.joinStatusEvent(
                    success = success,
                    props = properties
                )
            ).flush()
        } else
            HMSLogger.e("PerformanceJoinEvents", "Throwing away a flush since the measurement was wrong by not having a time at all")

        eventMap.clear()
    }

    internal fun startPreview() {
        previewStartTime = System.currentTimeMillis()
        isPreviewCalled = true
    }

    internal fun firePreviewPerformanceMeasurementEvent(eventSuccessful: Boolean) {
        val previewResultTimeProp = "time"

        // The preview time is written into the shared map under "time", so it is sent along with
        // any entries already recorded there.
        eventMap[previewResultTimeProp] = System.currentTimeMillis() - previewStartTime
        val analyticsEvent = AnalyticsEventFactory.previewStatusEvent(
            success = eventSuccessful,
            props = eventMap.toMap(HashMap())
        )

        analyticsEventsService.queue(
            analyticsEvent
        ).flush()

        HMSLogger.d("PerformanceJoinEvents", "Fire preview measurement: $analyticsEvent")
    }

    override fun close() {
        isPreviewCalled = false
        eventMap.clear()
    }

}
