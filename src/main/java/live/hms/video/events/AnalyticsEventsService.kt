/*
 * Buffers analytics events that pass a level filter in a bounded deque and delivers them when
 * flush is called. If transports are registered, flush drains the whole deque to every transport
 * and deletes each event's stored offline copy on an IO coroutine. With no transports, it uploads
 * only the head event through OfflineAnalyticsManager on an IO coroutine. On success that event is
 * removed; on failure its record is persisted and it stays queued. The token, session and peer ids
 * set through updateAnalyticsParams are stamped onto that REST record, and logs stored earlier are
 * flushed on construction.
 */
package live.hms.video.events

import android.annotation.SuppressLint
import android.content.Context
import java.util.Deque
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.database.entity.AnalyticsEntityModel
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSUtils
import live.hms.video.viewModels.OfflineAnalyticsManager

class AnalyticsEventsService(private val context: Context, private var level: HMSAnalyticsEventLevel) {

    private val offlineAnalyticsManager = OfflineAnalyticsManager(context)
    private var sessionId = ""
    private var token = ""
    private var peerId = ""

    /**
     * Initializers run in declaration order, so this block runs before transports and
     * pendingEvents exist, and flushExistingLogs may only use context and offlineAnalyticsManager.
     */
    init {
        flushExistingLogs()
    }

    private val transports: ArrayList<IAnalyticsTransport> = ArrayList()
    private val pendingEvents: Deque<AnalyticsEvent> = LinkedList()

    fun addTransport(transport: IAnalyticsTransport): Boolean {
        return transports.add(transport)
    }

    fun removeTransport(transport: IAnalyticsTransport): Boolean {
        return transports.remove(transport)
    }

    @Synchronized
    fun queue(event: AnalyticsEvent): AnalyticsEventsService {
        // An event is kept only when its level's ordinal is at most the configured level's
        // ordinal. Any other event is dropped silently, and the call still returns this for
        // chaining.
        if (event.level.ordinal <= this.level.ordinal) {
            HMSLogger.d(TAG, "$event queued")

            pendingEvents.addLast(event)

            // The buffer is capped at 100 events: adding the 101st evicts the oldest one, so the
            // newest events are the ones kept.
            if (pendingEvents.size > cMaxBufferSize) {
                val removedEvent = pendingEvents.removeFirst()
                HMSLogger.d(TAG, "Max buffer size reached, removing $removedEvent to accommodate new events")
            }
        }

        return this
    }

    private fun flushExistingLogs() {
        offlineAnalyticsManager.flushExistingLogs(context)
    }

    /**
     * A null argument keeps the current value. The values are read at flush time, when the REST
     * record is built.
     */
    fun updateAnalyticsParams(token: String? = null, sessionId: String? = null, peerId: String? = null) {
        if (token != null) this.token = token
        if (sessionId != null) this.sessionId = sessionId
        if (peerId != null) this.peerId = peerId
    }

    @SuppressLint("HardwareIds")
    @Synchronized
    fun flush() {

        if (pendingEvents.isEmpty()) {
            return
        }

        if (transports.isNotEmpty()) {
            HMSLogger.d(
                TAG,
                "Sending analytics via websocket"
            )
            // Every pending event is drained in order. Each one goes to all transports before its
            // stored offline copy is deleted by unique id.
            synchronized(pendingEvents) {
                while (pendingEvents.isNotEmpty()) {
                    pendingEvents.removeFirst().let { event ->
                        transports.forEach { it.event(event) }
                        CoroutineScope(Dispatchers.IO).launch {
                            offlineAnalyticsManager.deleteLogById(
                                HMSUtils.getUniqueEventId(
                                    event
                                )
                            )
                        }
                    }
                }
            }
        } else {
            HMSLogger.w(
                TAG,
                "No valid signalling api found to flush analytics, trying to send via REST API"
            )

            // Only the head event is sent per call, and it stays in the deque until the upload
            // succeeds. Repeated flushes therefore retry it while later events wait behind it.
            pendingEvents.peekFirst()?.let { event ->
                val analyticsEntityModel =
                    AnalyticsEntityModel(
                        timestamp = event.timestamp,
                        uniqueId = HMSUtils.getUniqueEventId(event),
                        deviceId = HMSUtils.getDeviceId(context),
                        eventName = event.name,
                        sessionId = sessionId,
                        peerId = peerId,
                        payload = event.properties,
                        token = token
                    )
                CoroutineScope(Dispatchers.IO).launch {
                    val isSuccess = offlineAnalyticsManager.flushLog(analyticsEntityModel)
                    // Only on success, and under the lock that queue and flush hold, is the event
                    // sent removed, whatever was queued or flushed meanwhile; its stored copy from
                    // an earlier failed send is deleted.
                    if (isSuccess) {
                        synchronized(this@AnalyticsEventsService) { pendingEvents.remove(event) }
                        offlineAnalyticsManager.deleteLogById(analyticsEntityModel.uniqueId)
                    } else {
                        // On failure the record is stored and the event stays queued for the next
                        // flush.
                        offlineAnalyticsManager.persistLog(analyticsEntityModel)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "AnalyticsEventsService"
        private const val cMaxBufferSize = 100
    }
}
