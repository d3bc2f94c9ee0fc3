// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
package live.hms.video.stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** The signal's "analytics" notifications: {name, level, properties, timestamp}. */
internal fun analyticsHandlers(h: MutableMap<String, Handler>) {
    h["analytics"] = { server.analytics += params; null }
}

/**
 * `POST /analytics`: one event reported over HTTP: {event, event_id, device_id, session_id, peer_id, payload, timestamp, agent};
 * the answer names the event taken: {event_id}.
 */
internal fun ConferenceServer.report(request: RecordedRequest): MockResponse {
    val event = JsonParser.parseString(request.body.readUtf8()).asJsonObject
    synchronized(this) { analytics += event }
    return MockResponse().setHeader("Content-Type", "application/json").setBody(obj("event_id" to event.str("event_id")).toString())
}

/** The analytics events received so far, as they were sent: notifications and HTTP reports alike. */
fun ConferenceServer.receivedAnalytics(): List<JsonObject> = synchronized(this) { analytics.toList() }
