/*
 * Keeps analytics events in a local database for later sending: persistLog stores one in the
 * background, flushLog sends one, and flushExistingLogs resends stored events stamped with this
 * device's id. All state sits in the repository built in init from the database's log DAO.
 */
package live.hms.video.viewModels

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.database.EventsDatabase
import live.hms.video.database.OfflineAnalyticsRepository
import live.hms.video.database.entity.AnalyticsEntityModel
import live.hms.video.utils.HMSUtils

class OfflineAnalyticsManager(context: Context) {
    private var analyticsRepository: OfflineAnalyticsRepository

    init {
        val database = EventsDatabase.getInstance(context)
        analyticsRepository = OfflineAnalyticsRepository(database.logDao())
    }

    /**
     * Any exception from the repository becomes false, so callers see one result for both a failed
     * send and an error.
     */
    suspend fun flushLog(analyticsEntityModel: AnalyticsEntityModel): Boolean {
        return try {
            analyticsRepository.flushLog(analyticsEntityModel)
        } catch (e: Exception) {
            false
        }
    }
    /**
     * Returns at once; the insert runs in a new IO scope that nothing keeps, so callers cannot
     * await or cancel it.
     */
    fun persistLog(analyticsEntityModel: AnalyticsEntityModel) {
        CoroutineScope(Dispatchers.IO).launch {
            analyticsRepository.insertLog(analyticsEntityModel)
        }
    }

    suspend fun getExistingLogs() : List<AnalyticsEntityModel> {
        return analyticsRepository.getAllLogs()
    }

    suspend fun deleteLogById(eventId : String) {
       analyticsRepository.deleteLogById(eventId)
    }

    fun flushExistingLogs(context : Context) {
        val deviceId = HMSUtils.getDeviceId(context)
        CoroutineScope(Dispatchers.IO).launch {
            val logs = analyticsRepository.getAllLogs()
            // Stored logs that were sent successfully are removed from the database
            logs.map { log ->
                log.deviceId = deviceId
                // Logs are sent one after another, and a log whose send returns false stays stored
                // for a later call.
                val isFlushed = analyticsRepository.flushLog(log)
                if (isFlushed)
                    analyticsRepository.deleteLog(log)
            }
        }
    }
}
