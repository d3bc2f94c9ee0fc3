/*
 * Round-trips analytics logs through the Robolectric-backed EventsDatabase via
 * OfflineAnalyticsRepository: inserts two logs, lists them back in insertion order with token and
 * payload kept, then deletes them by unique id until none remain.
 */
package live.hms.video.database

import live.hms.video.database.entity.AnalyticsEntityModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineAnalyticsRepositoryTest {

    private val repository =
        OfflineAnalyticsRepository(EventsDatabase.getInstance(RuntimeEnvironment.getApplication()).logDao())

    private fun log(id: String, timestamp: Long) = AnalyticsEntityModel(
        timestamp = timestamp,
        uniqueId = id,
        deviceId = "device",
        eventName = "join",
        sessionId = "session",
        peerId = "peer",
        payload = hashMapOf("error_code" to 1003, "action" to "JOIN"),
        token = "token-$id"
    )

    @Test
    fun storesListsAndDeletesLogsById() {
        // getInstance returns a shared database, so it is emptied first to keep the order
        // assertions free of rows that other tests left behind.
        repository.getAllLogs().forEach { repository.deleteLog(it) }

        repository.insertLog(log("first", 1_000L))
        repository.insertLog(log("second", 2_000L))

        val stored = repository.getAllLogs()
        assertEquals(listOf("first", "second"), stored.map { it.uniqueId })
        assertEquals("token-first", stored[0].token)
        // The payload integer 1003 comes back as a Double, so the comparison uses 1003.0; string
        // values come back unchanged.
        assertEquals(1003.0, stored[0].payload["error_code"])
        assertEquals("JOIN", stored[0].payload["action"])

        repository.deleteLogById("first")

        assertEquals(listOf("second"), repository.getAllLogs().map { it.uniqueId })

        repository.deleteLogById("second")

        assertEquals(emptyList<String>(), repository.getAllLogs().map { it.uniqueId })
    }
}
