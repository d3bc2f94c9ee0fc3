/*
 * Each function returns a new AnalyticsEvent, stamped with the current time when it is made. Every
 * event here has includesPII set to false. errorEvent starts from the error's analytics properties
 * and adds extra keys on top. statusEvent copies the caller's map before adding to it.
 */
package live.hms.video.events

import com.google.gson.reflect.TypeToken
import java.util.Date
import live.hms.video.connection.stats.clientside.model.PublishAnalyticPayload
import live.hms.video.error.HMSException
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.utils.GsonUtils

/**
 * Builds the analytics events the SDK fires. Failures (and failed join or preview status)
 * are ERROR level, failures carry the error's properties; everything else is INFO.
 */
object AnalyticsEventFactory {

    /**
     * The extra keys are put after the error's properties, so a key present in both takes the
     * extra value.
     */
    private fun errorEvent(name: String, error: HMSException, extra: HashMap<String, Any> = HashMap()) =
        AnalyticsEvent(name, HMSAnalyticsEventLevel.ERROR, false, error.toAnalyticsProperties().apply { putAll(extra) })

    private fun infoEvent(name: String, properties: HashMap<String, Any>) =
        AnalyticsEvent(name, HMSAnalyticsEventLevel.INFO, false, properties)

    /**
     * Both dates are stored as epoch milliseconds.
     */
    fun join(requestedAt: Date, respondedAt: Date, error: HMSException) = errorEvent(
        "join", error,
        hashMapOf("requested_at" to requestedAt.time, "responded_at" to respondedAt.time)
    )

    /**
     * The scheduler's currentState is stored under "state".
     */
    fun connect(error: HMSException, state: RetrySchedulerState) =
        errorEvent("connect", error, hashMapOf("state" to state.currentState))

    fun disconnect(error: HMSException, state: RetrySchedulerState) =
        errorEvent("disconnected", error, hashMapOf("state" to state.currentState))

    fun publishFail(error: HMSException) = errorEvent("publish.fail", error)

    fun subscribeFail(error: HMSException) = errorEvent("subscribe.fail", error)

    fun videoPublishFail(error: HMSException) = errorEvent("video.publish.fail", error)

    fun consistency(error: HMSException) = errorEvent("sdk.inconsistency", error)

    /**
     * Not built from an HMSException, so the event has no error_code or name. When the throwable
     * has no message, its toString stands in.
     */
    fun cameraCapturingException(error: Throwable) = AnalyticsEvent(
        "camera.capture.fail", HMSAnalyticsEventLevel.ERROR, false,
        hashMapOf("error_message" to (error.message ?: error.toString()))
    )

    /**
     * Round-trips the payload through JSON, so the keys are its serialized field names, nested
     * objects become maps and the values are whatever Gson parses back.
     */
    fun clientSideStats(payload: PublishAnalyticPayload, isSubscriber: Boolean = false): AnalyticsEvent {
        val properties: HashMap<String, Any> =
            GsonUtils.gson.fromJson(GsonUtils.gson.toJson(payload), object : TypeToken<HashMap<String, Any>>() {}.type)
        return infoEvent(if (isSubscriber) "subscriber.stats" else "publisher.stats", properties)
    }

    /**
     * The speed is left out when the test measured none.
     */
    fun networkQualityInPreviewResults(score: Int, kilobytesPerSecond: Double?) = infoEvent(
        "preview.networkQuality",
        hashMapOf<String, Any>("score" to score).apply {
            kilobytesPerSecond?.let { put("kilobytes_per_second", it) }
        }
    )

    /**
     * The overloads are picked by argument type: a Boolean gives "enabled" and a Long gives
     * "duration", both under the same event name.
     */
    fun noiseCancellationStats(enabled: Boolean) =
        infoEvent("noiseCancellation.stats", hashMapOf("enabled" to enabled))

    fun noiseCancellationStats(duration: Long) =
        infoEvent("noiseCancellation.stats", hashMapOf("duration" to duration))

    fun focusOwnedStatus(focusOwned: String) = infoEvent("audio.focus", hashMapOf("focus_owned" to focusOwned))

    fun joinStatusEvent(success: Boolean, props: HashMap<String, Any>) = statusEvent("join.status", success, props)

    fun previewStatusEvent(success: Boolean, props: HashMap<String, Any>) = statusEvent("preview.status", success, props)

    /**
     * Copies props, so adding "success" never changes the caller's map. A failed status raises the
     * level to ERROR.
     */
    private fun statusEvent(name: String, success: Boolean, props: HashMap<String, Any>) = AnalyticsEvent(
        name,
        if (success) HMSAnalyticsEventLevel.INFO else HMSAnalyticsEventLevel.ERROR,
        false,
        HashMap(props).apply { put("success", success) }
    )
}
