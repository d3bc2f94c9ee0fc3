package live.hms.video.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException

/**
 * The one Gson instance the SDK shares for wire messages and stored payloads.
 */
object GsonUtils {
    /**
     * An "error" object in a server reply ({code, message}) becomes a server error. Gson can't
     * fill an exception by reflection on a JVM (its Throwable fields are closed), so HMSException
     * gets its own reader.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(HMSException::class.java, JsonDeserializer { json, _, _ ->
            val error = json.asJsonObject
            // A missing "code" becomes 0 and a missing "message" an empty string; the action is
            // always NONE, whatever the server sent.
            ErrorFactory.WebsocketMethodErrors.ServerErrors(
                errorCode = error.get("code")?.asInt ?: 0,
                action = ErrorFactory.Action.NONE,
                description = error.get("message")?.asString ?: ""
            )
        })
        .create()
}

fun toJson(obj: Any): String = GsonUtils.gson.toJson(obj)

/**
 * Without a distinct JVM name this extension and toJson(obj: Any) above would both compile to a
 * static toJson(Object) in the same file class and clash.
 */
@JvmName("anyToJson")
fun Any.toJson(): String = GsonUtils.gson.toJson(this)

/**
 * Throws when obj serializes to anything but a JSON object, such as a list, a string or null.
 */
fun toJsonObject(obj: Any): JsonObject = GsonUtils.gson.toJsonTree(obj).asJsonObject
