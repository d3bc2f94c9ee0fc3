/*
 * Turns AnalyticsEntityModel values into rows of the events table and back again. The payload map
 * is stored as Gson JSON text and parsed back into a HashMap<String, Any>. Each call gets its
 * database from the helper, so the helper opens the file on first use.
 */
package live.hms.video.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.google.gson.reflect.TypeToken
import live.hms.video.database.EventsDatabase.Companion.COLUMN_DEVICE_ID
import live.hms.video.database.EventsDatabase.Companion.COLUMN_EVENT_NAME
import live.hms.video.database.EventsDatabase.Companion.COLUMN_PAYLOAD
import live.hms.video.database.EventsDatabase.Companion.COLUMN_PEER_ID
import live.hms.video.database.EventsDatabase.Companion.COLUMN_SESSION_ID
import live.hms.video.database.EventsDatabase.Companion.COLUMN_TIMESTAMP
import live.hms.video.database.EventsDatabase.Companion.COLUMN_TOKEN
import live.hms.video.database.EventsDatabase.Companion.COLUMN_UNIQUE_ID
import live.hms.video.database.EventsDatabase.Companion.TABLE_LOGS
import live.hms.video.database.entity.AnalyticsEntityModel
import live.hms.video.utils.GsonUtils

/**
 * Reads and writes stored analytics logs; the payload is kept as JSON text. A log stored again
 * under the same unique id replaces the earlier one.
 */
class LogDao internal constructor(private val database: EventsDatabase) {

    /**
     * The agent field is not stored, so a log read back by getAll has agent null.
     */
    fun insert(log: AnalyticsEntityModel) {
        val values = ContentValues().apply {
            put(COLUMN_UNIQUE_ID, log.uniqueId)
            put(COLUMN_TIMESTAMP, log.timestamp)
            put(COLUMN_DEVICE_ID, log.deviceId)
            put(COLUMN_EVENT_NAME, log.eventName)
            put(COLUMN_SESSION_ID, log.sessionId)
            put(COLUMN_PEER_ID, log.peerId)
            put(COLUMN_PAYLOAD, GsonUtils.gson.toJson(log.payload))
            put(COLUMN_TOKEN, log.token)
        }
        // CONFLICT_REPLACE removes any row that has the same unique_id before inserting. An event
        // that is inserted twice therefore leaves one row.
        database.writableDatabase.insertWithOnConflict(TABLE_LOGS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getAll(): List<AnalyticsEntityModel> {
        // The anonymous TypeToken subclass keeps the full generic type, which a plain class
        // literal would lose to erasure, so Gson builds a HashMap<String, Any>.
        val payloadType = object : TypeToken<HashMap<String, Any>>() {}.type
        val logs = ArrayList<AnalyticsEntityModel>()
        // Rows come back oldest first by timestamp, and rows with equal timestamps have no set
        // order. use closes the cursor even when parsing a row throws.
        database.readableDatabase.query(
            TABLE_LOGS, null, null, null, null, null, "$COLUMN_TIMESTAMP ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a
                // column. The model's agent is left at its default of null.
                logs += AnalyticsEntityModel(
                    timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP)),
                    uniqueId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIQUE_ID)),
                    deviceId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DEVICE_ID)),
                    eventName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT_NAME)),
                    sessionId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SESSION_ID)),
                    peerId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PEER_ID)),
                    payload = GsonUtils.gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PAYLOAD)), payloadType),
                    token = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TOKEN))
                )
            }
        }
        // An empty table gives an empty list.
        return logs
    }

    fun deleteById(uniqueId: String) {
        // Deleting an id that is not stored changes nothing, and the count of deleted rows is not
        // used.
        database.writableDatabase.delete(TABLE_LOGS, "$COLUMN_UNIQUE_ID = ?", arrayOf(uniqueId))
    }
}
