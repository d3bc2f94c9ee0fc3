package live.hms.video.transport

import kotlinx.coroutines.runBlocking
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.transport.models.TransportState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RetrySchedulerErrorsTest {

    private val states = ArrayList<TransportState>()
    private val scheduler = RetryScheduler(
        AnalyticsEventsService(RuntimeEnvironment.getApplication(), HMSAnalyticsEventLevel.OFF)
    ) { state, _ -> states.add(state) }

    @Test
    fun errorCodesAreTheOnesTheTransportRetriesOn() {
        assertEquals(1003, ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(ErrorFactory.Action.NONE, "lost").code)
        assertEquals(2003, ErrorFactory.APIErrors.EndpointUnreachable(ErrorFactory.Action.INIT, "down").code)
        assertEquals(503, ErrorFactory.InitAPIErrors.HTTPError(503, ErrorFactory.Action.INIT, "busy").code)
        assertEquals(401, ErrorFactory.InitAPIErrors.HTTPError(401, ErrorFactory.Action.INIT, "Token Not Authorized").code)
        assertEquals(429, ErrorFactory.WebsocketMethodErrors.ServerErrors(429, ErrorFactory.Action.JOIN, "slow down").code)
    }

    @Test
    fun aLostSocketThatRecoversIsNotTerminal() = runBlocking {
        val error = ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(ErrorFactory.Action.NONE, "lost")

        scheduler.schedule(TransportFailureCategory.SignalDisconnect, error, true, { true })

        assertFalse(error.isTerminal)
        assertEquals(listOf(TransportState.Reconnecting, TransportState.Joined), states)
    }

    @Test
    fun aFailureThatOutlastsItsWindowBecomesTerminal() = runBlocking {
        val error = ErrorFactory.APIErrors.EndpointUnreachable(ErrorFactory.Action.INIT, "down")

        try {
            scheduler.schedule(TransportFailureCategory.ConnectFailed, error, false, { false }, 0L)
            fail("expected the error to be thrown")
        } catch (thrown: HMSException) {
            assertSame(error, thrown)
        }

        assertTrue(error.isTerminal)
        assertTrue(error.description.contains("Could not recover"))
    }
}
