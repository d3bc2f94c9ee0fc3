/*
 * Retries failed transport operations per failure category until an attempt succeeds or a time
 * window since the first failure runs out. A first failure registers a deferred for its category
 * and sends an analytics event. Each round then awaits any running categories the failed one
 * depends on, checks the window, and runs the task after a category delay on HMSCoroutineScope. A
 * failed attempt schedules the next round from inside the running one, so the original caller's
 * await returns only when the whole chain ends. reset() cancels pending rounds and in-progress
 * entries.
 */
package live.hms.video.transport

import java.util.concurrent.ScheduledFuture
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEvent
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.CMaxTransportRetryDelayUnit
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

internal class RetryScheduler (
    private val analyticsEventsService: AnalyticsEventsService,
    private val onStateChange: (TransportState, HMSException?) -> Unit
) {
    /**
     * Passed into the disconnect and connect analytics events that sendEvent builds.
     */
    internal var state: RetrySchedulerState = RetrySchedulerState.PREVIEW

    private var errorOccuredAtMillis = 0L

    /** Each pending retry run, with the deferred its caller awaits. */
    private val retryFutures = HashMap<ScheduledFuture<*>, CompletableDeferred<Unit>>()
    /**
     * The default window is 60*1*1000 = 60000 ms, measured from the first failure.
     */
    suspend fun schedule(
        category: TransportFailureCategory,
        error: HMSException,
        shouldSendStateUpdate: Boolean,
        task: suspend () -> Boolean,
        maxRetryInMillis: Long = 60*1*1000,
    ) {
        // Stamps the current time as the start of the window and marks the call as a first
        // failure, so it registers the category and sends an event.
        return schedule(category, error, shouldSendStateUpdate, task, maxRetryInMillis, System.currentTimeMillis(), true)
    }


    internal suspend fun schedule(
        category: TransportFailureCategory,
        error: HMSException,
        shouldSendStateUpdate: Boolean,
        task: suspend () -> Boolean,
        maxRetryInMillis: Long,
        failedAtMillis : Long,
        isFirstFailure : Boolean,
    ) {
        HMSLogger.d(TAG, "schedule: category=$category error=$error")
        // Only the first call of a chain touches the in-progress map and sends a non-terminal
        // event; the recursive retries pass false.
        if (isFirstFailure) {
            val inProgressTask = inProgress.get(category)
            if (inProgressTask != null) {
                HMSLogger.d(
                    TAG,
                    "schedule: Already a task for $category scheduled, waiting for its completion"
                )
                // A duplicate caller for the same category joins the running chain. It returns on
                // recovery and has the chain's error thrown if the chain fails, without sending
                // its own state updates.
                inProgressTask.await()
                return
            } else {
                inProgress.put(category, CompletableDeferred())
            }

            error.isTerminal = false
            sendEvent(error, category)
        }


        // Categories with no entry in the dependency table have nothing to wait for.
        val dependencies = TransportFailureCategory.dependencies.get(category) ?: emptyArray()
        var stopped = false
        // wait for every in-progress dependency to recover; stop at the first one that fails
        for (dependency in dependencies) {
            // Only dependencies with a chain currently running are awaited; recovered or
            // never-failed ones are skipped.
            val dependencyTask = inProgress.get(dependency) ?: continue
            try {
                HMSLogger.d(
                    TAG,
                    "schedule: Suspending retry task of $category, waiting for $dependency to recover"
                )
                dependencyTask.await()
                HMSLogger.d(
                    TAG,
                    "schedule: Resuming retry task of $category as $dependency is recovered"
                )
            } catch (ex: CancellationException) {
                // reset() ended the dependency's chain, and this one ends with it.
                throw ex
            } catch (ex: Exception) {
                HMSLogger.d(
                    TAG,
                    "schedule: Stopping retry task of $category as it's dependency $dependency failed to recover"
                )
                stopped = true
                break
            }
        }

        val timeSinceErrorOccuredMillis = System.currentTimeMillis() - failedAtMillis

        // Example: with the default 60000 ms window and a first failure at T, a round that reaches
        // here at T+61000 sees 61000 >= 60000 and gives up. A failed dependency also ends the
        // chain, whatever the time.
        if (timeSinceErrorOccuredMillis >= maxRetryInMillis || stopped) {
            error.description =
                "${error.description}. [$category] Could not recover in $maxRetryInMillis milli seconds."

            if (stopped) {
                error.description = "${error.description} Could not recover all of it's required dependencies - [${
                    dependencies.map { it.name }
                }]"
            }

            // The entry was put in by the first failure of this chain, unless reset() cleared it
            // since. Completing it exceptionally wakes any dependents and duplicate callers with
            // this error.
            inProgress.remove(category)?.completeExceptionally(error)

            error.isTerminal = true
            sendEvent(error, category)
            // With state updates on, the terminal failure goes out through onStateChange and the
            // call returns normally. Otherwise it is thrown, and on a nested round that throw is
            // caught below and passed to the outer deferred.
            if (shouldSendStateUpdate) {
                onStateChange(TransportState.Failed, error)
                return
            }
            throw error
        }

        if (shouldSendStateUpdate) {
            // if it is a recoverable state, update AppState to reconnecting
            onStateChange(TransportState.Reconnecting, error)
        }

        val delay = getDelayForCategory(category)

        HMSLogger.i(
            TAG,
            "schedule: [$category] Scheduling retry task in ${delay}ms"
        )
        val deferred = CompletableDeferred<Unit>()
        // The block runs once after the delay; an exception from task counts as a failed attempt
        // instead of ending the chain.
        val future = HMSCoroutineScope.schedule(delay, CMaxTransportRetryDelayUnit) {
            val success = try {
                task()
            } catch (ex : Exception) {
                HMSLogger.w(TAG, "[$category] Un-caught exception $ex in retry-task, initiating retry", ex)
                false
            }
            if (success) {
                // The entry completes with the first-failure time, not an attempt count; reset()
                // may have removed it already.
                inProgress.remove(category)?.complete(failedAtMillis)
                
                if (shouldSendStateUpdate) {
                    onStateChange(TransportState.Joined, null)
                }

                HMSLogger.i(
                    TAG,
                    "schedule: [$category] [failedRetryCount=$failedAtMillis] Recovered ♻️"
                )

                // clean up and consider everything recovered
            } else {
                try {
                    // The next round runs inside this one, with the original failure time and
                    // isFirstFailure false. The window therefore keeps counting from the first
                    // failure, and this round's deferred waits for the rest of the chain.
                    schedule(
                        category,
                        error,
                        shouldSendStateUpdate,
                        task,
                        maxRetryInMillis,
                        failedAtMillis,
                        false
                    )
                } catch (ex: Exception) {
                    deferred.completeExceptionally(ex)
                }
            }
            deferred.complete(Unit)
        }
        // Tracked so reset() can cancel the scheduled run and wake this caller.
        retryFutures[future] = deferred
        deferred.await()
        retryFutures.remove(future)
    }

    private fun sendEvent(
        error: HMSException,
        category: TransportFailureCategory
    ) {
        val event = when (category) {
            // JoinAPIFailed maps to no event, so nothing is queued for it.
            TransportFailureCategory.JoinAPIFailed -> null
            TransportFailureCategory.SignalDisconnect -> AnalyticsEventFactory.disconnect(error, state)
            TransportFailureCategory.ConnectFailed -> AnalyticsEventFactory.connect(error, state)
            TransportFailureCategory.SubscribeIceConnectionFailed -> AnalyticsEventFactory.subscribeFail(error)
            TransportFailureCategory.PublishIceConnectionFailed -> AnalyticsEventFactory.publishFail(error)
        }
        if (event is AnalyticsEvent) {
            // Each event is flushed straight away rather than left in the queue.
            analyticsEventsService.queue(event).flush()
        }
    }

    /**
     * One deferred per category with a chain running, which dependents and duplicate callers
     * await. It is completed on recovery, completed exceptionally on failure, or cancelled by
     * reset().
     */
    private val inProgress =
        HashMap<TransportFailureCategory, CompletableDeferred<Long>>()


    /**
     * Cancels pending retry runs and the waits on them and on each category in progress, so their
     * callers end with a CancellationException and a later failure starts a fresh chain.
     */
    fun reset() {
        retryFutures.forEach { (future, deferred) ->
            future.cancel(true)
            deferred.cancel()
        }
        retryFutures.clear()
        // Cancelling these gives waiters in the dependency loop a CancellationException, which
        // schedule rethrows instead of treating as a failed dependency.
        inProgress.values.forEach { it.cancel() }
        inProgress.clear()
    }

    companion object {
        private const val TAG = "RetryScheduler"
        private fun getDelayForCategory(category: TransportFailureCategory): Long {
            // Jitter is 0 to 999 ms and applies only to the join delay. Example: JoinAPIFailed
            // with jitter 437 waits 2437 ms; connect and signal failures always wait 1000 ms, and
            // other categories retry at once.
            val jitter = Random.nextInt(1000)
            return when (category) {
                TransportFailureCategory.JoinAPIFailed -> 2 * 1000L + jitter
                TransportFailureCategory.ConnectFailed,
                TransportFailureCategory.SignalDisconnect -> 1 * 1000L
                else -> 0L
            }
        }


    }
}
