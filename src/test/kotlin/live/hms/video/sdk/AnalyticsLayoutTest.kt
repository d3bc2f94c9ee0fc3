/*
 * Checks four things about analytics and room layouts. First, analytics events raised during a
 * join reach the events endpoint. Second, events the endpoint could not take are kept in the local
 * events database and sent by a later SDKDelegate. Third, direct HTTP reports leave the shared
 * OkHttp pool's connection count where it was. Fourth, getRoomLayout answers either the layout for
 * the token's role or an HMSException. Each test sets the shared static EventsApiClient.endpoint
 * before it creates an SDKDelegate, so the URL is in place before anything is sent.
 */
package live.hms.video.sdk

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import live.hms.video.database.EventsDatabase
import live.hms.video.database.entity.AnalyticsEntityModel
import live.hms.video.error.HMSException
import live.hms.video.events.EventsApiClient
import live.hms.video.factories.OkHttpFactory
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.signal.init.HMSLayoutListener
import live.hms.video.signal.init.HMSRoomLayout
import live.hms.video.signal.init.LayoutRequestOptions
import live.hms.video.stubs.server.ConferenceServer
import live.hms.video.stubs.server.receivedAnalytics
import live.hms.video.stubs.server.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalyticsLayoutTest : RoomTest() {

    @Test
    fun eventsDuringACallGoOverTheSignal() {
        EventsApiClient.endpoint = server.analyticsUrl
        val sdk = SDKDelegate(context, analyticsEventLevel = HMSAnalyticsEventLevel.INFO)
        val recorder = Recorder()
        sdk.join(config("alice"), recorder)
        waitFor("the join's status at the service") {
            // The wait matches the join.status event by its name and by a success property equal
            // to the string "true", so the status of a failed join would not end it.
            server.receivedAnalytics().any { it.str("name") == "join.status" && it.getAsJsonObject("properties").str("success") == "true" }
        }
        left(sdk)
    }

    @Test
    fun eventsUnsentAreStoredAndSentOnTheNextFlush() {
        val store = EventsDatabase.getInstance(context).logDao()
        // The server is started and closed at once, which gives a URL with nothing listening.
        // Every send fails, so the failed join's status has to be kept in the store.
        EventsApiClient.endpoint = ConferenceServer().start().apply { close() }.analyticsUrl
        SDKDelegate(context).join(config("alice", token = "unreadable"), Recorder())
        waitFor("the failed join's status to be stored") { store.getAll().any { it.eventName == "join.status" } }

        EventsApiClient.endpoint = server.analyticsUrl
        // No join follows here: constructing a second SDKDelegate is enough for the stored event
        // to be sent. The service then sees it under the "event" key, not under "name".
        SDKDelegate(context)
        waitFor("the stored status at the service") { server.receivedAnalytics().any { it.str("event") == "join.status" } }
        // The row is expected to leave the store once it has been sent, so a later flush does not
        // send it a second time.
        waitFor("the store to empty") { store.getAll().none { it.eventName == "join.status" } }
    }

    @Test
    fun eventsSentOverHttpHoldNoConnection() = runBlocking {
        EventsApiClient.endpoint = server.analyticsUrl
        // The first evictAll clears idle connections, so the count taken next is the baseline.
        // After the three reports, evicting again drops any idle ones, and an equal count shows
        // that no report left a connection held.
        val pool = OkHttpFactory.client.connectionPool.apply { evictAll() }
        val held = pool.connectionCount()
        // Each report must return true to count as sent. The names e0, e1 and e2 keep the three
        // events apart.
        repeat(3) { assertTrue(EventsApiClient.reportAnalyticsEvent(AnalyticsEntityModel(0, "e$it", "device", "join", "session", "peer", hashMapOf(), "token"))) }
        pool.evictAll()
        assertEquals(held, pool.connectionCount())
    }

    @Test
    fun layoutForTheTokensRoleOrTheServicesError() {
        val answers = CopyOnWriteArrayList<Any>()
        val listener = object : HMSLayoutListener {
            override fun onLayoutSuccess(layoutConfig: HMSRoomLayout) { answers += layoutConfig }
            override fun onError(error: HMSException) { answers += error }
        }
        val sdk = SDKDelegate(context)
        // ConferenceServer.token builds a token for the role guest, so the single entry in the
        // returned layout must carry that role.
        sdk.getRoomLayout(ConferenceServer.token("room", "guest", "bob"), LayoutRequestOptions(server.layoutUrl), listener)
        // The listener may be called on another thread while waitFor reads the list, which is why
        // answers is a CopyOnWriteArrayList.
        waitFor("the layout") { answers.size == 1 }
        assertEquals("guest", (answers[0] as HMSRoomLayout).data!!.single()!!.role)

        // The same listener is reused, so this error lands at index 1, after the layout at index
        // 0.
        sdk.getRoomLayout("unreadable", LayoutRequestOptions(server.layoutUrl), listener)
        waitFor("the error") { answers.size == 2 }
        val error = answers[1] as HMSException
        assertEquals(401, error.code)
        assertEquals("token not readable", error.description)
    }
}
