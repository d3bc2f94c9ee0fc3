/*
 * Runs timed work as coroutines on one background thread, which serves both as the timer and, via
 * its dispatcher, as the scope's context.
 */
package live.hms.video.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

object HMSCoroutineScope: CoroutineScope {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val dispatcher = executor.asCoroutineDispatcher()

    override val coroutineContext: CoroutineContext
        get() = dispatcher

    fun scheduleWithFixedDelay(delay: Long, unit: TimeUnit = TimeUnit.MILLISECONDS, task: suspend () -> Unit): ScheduledFuture<*>{
        // The runnable only launches task and returns, so the delay counts from each launch, not
        // from the task's end; runs may overlap after suspension.
        return executor.scheduleWithFixedDelay({
            launch {
                task()
            }
        }, delay, delay, unit)
    }

    fun schedule(delay: Long, unit: TimeUnit = TimeUnit.MILLISECONDS, task: suspend () -> Unit): ScheduledFuture<*>{
        return executor.schedule({
            launch {
                task()
            }
        }, delay, unit)
    }

}
