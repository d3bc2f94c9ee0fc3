/*
 * Tests RetryScheduler.schedule, which takes a failure category, the error, a flag and a retry
 * lambda. schedule reports each TransportState to the callback given to its constructor and
 * returns once the lambda succeeds. When it gives up, it throws the same error instance, marked
 * terminal. reset() cancels a retry chain that is still pending. One test pins the numeric codes
 * ErrorFactory gives the errors involved.
 */
package live.hms.video.transport

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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

    /**
     * Every state the scheduler reports, in order; the callback's second argument is ignored.
     */
    private val states = ArrayList<TransportState>()
    private val scheduler = RetryScheduler(
        AnalyticsEventsService(RuntimeEnvironment.getApplication(), HMSAnalyticsEventLevel.OFF)
    ) { state, _ -> states.add(state) }

    @Test
    fun errorCodesAreTheOnesTheTransportRetriesOn() {
        // Fixed codes: 1003 for a lost socket and 2003 for an unreachable endpoint. HTTPError and
        // ServerErrors keep the status passed in: 503, 401 and 429.
        assertEquals(1003, ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(ErrorFactory.Action.NONE, "lost").code)
        assertEquals(2003, ErrorFactory.APIErrors.EndpointUnreachable(ErrorFactory.Action.INIT, "down").code)
        assertEquals(503, ErrorFactory.InitAPIErrors.HTTPError(503, ErrorFactory.Action.INIT, "busy").code)
        assertEquals(401, ErrorFactory.InitAPIErrors.HTTPError(401, ErrorFactory.Action.INIT, "Token Not Authorized").code)
        assertEquals(429, ErrorFactory.WebsocketMethodErrors.ServerErrors(429, ErrorFactory.Action.JOIN, "slow down").code)
    }

    @Test
    fun aLostSocketThatRecoversIsNotTerminal() = runBlocking {
        val error = ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(ErrorFactory.Action.NONE, "lost")

        // The lambda succeeds on its first call, so schedule returns after reporting Reconnecting
        // and then Joined.
        scheduler.schedule(TransportFailureCategory.SignalDisconnect, error, true, { true })

        // An error that was recovered from keeps isTerminal false.
        assertFalse(error.isTerminal)
        assertEquals(listOf(TransportState.Reconnecting, TransportState.Joined), states)
    }

    @Test
    fun aFailureThatOutlastsItsWindowBecomesTerminal() = runBlocking {
        val error = ErrorFactory.APIErrors.EndpointUnreachable(ErrorFactory.Action.INIT, "down")

        try {
            // With 0L as the last argument and a lambda that never succeeds, schedule throws
            // without recovering.
            scheduler.schedule(TransportFailureCategory.ConnectFailed, error, false, { false }, 0L)
            fail("expected the error to be thrown")
        } catch (thrown: HMSException) {
            // assertSame checks that the thrown error is the very instance passed in, now marked
            // terminal with its description extended.
            assertSame(error, thrown)
        }

        assertTrue(error.isTerminal)
        assertTrue(error.description.contains("Could not recover"))
    }

    @Test
    fun aResetEndsThePendingRetryAndTheCategoryCanFailAgain() = runBlocking {
        val down = ErrorFactory.APIErrors.EndpointUnreachable(ErrorFactory.Action.INIT, "down")
        // Runs on Dispatchers.Default so schedule can sit in its retry delay while this coroutine
        // calls reset().
        val pending = async(Dispatchers.Default) {
            runCatching { scheduler.schedule(TransportFailureCategory.ConnectFailed, down, false, { false }) }
        }
        delay(300) // the first retry waits out its 1 s delay
        // reset() cancels the pending chain, so that schedule ends with a CancellationException
        // rather than the error.
        scheduler.reset()
        assertTrue(withTimeout(3_000) { pending.await() }.exceptionOrNull() is CancellationException)

        // The next failure of that category gets its own retry instead of waiting on the old chain.
        val again = ErrorFactory.APIErrors.EndpointUnreachable(ErrorFactory.Action.INIT, "down again")
        // This would exceed 3 s if the ConnectFailed category were still tied to the cancelled
        // chain. With a lambda returning true, it returns after one retry.
        withTimeout(3_000) { scheduler.schedule(TransportFailureCategory.ConnectFailed, again, false, { true }) }
    }
}
