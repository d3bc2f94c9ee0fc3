package live.hms.video.database

import live.hms.video.database.entity.AnalyticsEntityModel
import live.hms.video.events.EventsApiClient

/**
 * The offline analytics store and the REST send behind one interface. The store calls block, so
 * callers run them off the main thread.
 */
class OfflineAnalyticsRepository(private val logDao: LogDao) {

    /**
     * Sends one log over REST; true when the server accepted it.
     */
    suspend fun flushLog(log: AnalyticsEntityModel): Boolean = EventsApiClient.reportAnalyticsEvent(log)

    /**
     * Blocks on the database. A stored log with the same unique id is replaced.
     */
    fun insertLog(log: AnalyticsEntityModel) = logDao.insert(log)

    fun getAllLogs(): List<AnalyticsEntityModel> = logDao.getAll()

    fun deleteLogById(uniqueId: String) = logDao.deleteById(uniqueId)

    /**
     * Only the log's unique id is used to find the row.
     */
    fun deleteLog(log: AnalyticsEntityModel) = logDao.deleteById(log.uniqueId)
}
