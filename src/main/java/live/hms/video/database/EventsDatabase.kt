/*
 * Keeps one SQLite database per process with a single table of analytics events, and gives LogDao
 * the table and column names it reads and writes. getInstance builds the helper lazily on the
 * application context. The helper opens the file the first time its readable or writable database
 * is asked for, and onCreate makes the table then. Raising DATABASE_VERSION makes onUpgrade drop
 * the table and make it again, so every stored event is lost.
 */
package live.hms.video.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The offline store of analytics events that could not be sent yet; one instance per process.
 */
class EventsDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * The DAO is made once per helper and holds it, so every caller reads and writes through this
     * one helper.
     */
    private val logDao = LogDao(this)

    fun logDao(): LogDao = logDao

    /**
     * Runs only when the database file is first made. unique_id is the primary key, and every
     * column is NOT NULL, so inserting a row with a null field fails.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_LOGS (" +
                "$COLUMN_UNIQUE_ID TEXT PRIMARY KEY NOT NULL, " +
                "$COLUMN_TIMESTAMP INTEGER NOT NULL, " +
                "$COLUMN_DEVICE_ID TEXT NOT NULL, " +
                "$COLUMN_EVENT_NAME TEXT NOT NULL, " +
                "$COLUMN_SESSION_ID TEXT NOT NULL, " +
                "$COLUMN_PEER_ID TEXT NOT NULL, " +
                "$COLUMN_PAYLOAD TEXT NOT NULL, " +
                "$COLUMN_TOKEN TEXT NOT NULL)"
        )
    }

    /**
     * Any change of version discards the stored events instead of moving them, then rebuilds the
     * empty table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_LOGS")
        onCreate(db)
    }

    companion object {
        private const val DATABASE_NAME = "analytics_events.db"
        private const val DATABASE_VERSION = 1

        internal const val TABLE_LOGS = "analytics_logs"
        internal const val COLUMN_UNIQUE_ID = "unique_id"
        internal const val COLUMN_TIMESTAMP = "timestamp"
        internal const val COLUMN_DEVICE_ID = "device_id"
        internal const val COLUMN_EVENT_NAME = "event_name"
        internal const val COLUMN_SESSION_ID = "session_id"
        internal const val COLUMN_PEER_ID = "peer_id"
        internal const val COLUMN_PAYLOAD = "payload"
        internal const val COLUMN_TOKEN = "token"

        /**
         * Volatile, so a thread that reads instance outside the lock sees a fully built helper.
         */
        @Volatile
        private var instance: EventsDatabase? = null

        /**
         * Checks once without the lock and again inside it, so two threads racing on the first
         * call still make only one helper. The process-wide instance keeps only the application
         * context.
         */
        fun getInstance(context: Context): EventsDatabase {
            return instance ?: synchronized(this) {
                instance ?: EventsDatabase(context.applicationContext).also { instance = it }
            }
        }
    }
}
