package live.hms.video.utils

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs an exception that escapes a launched coroutine under the caller's tag instead of letting
 * it crash the thread.
 */
fun exceptionSurfacer(tag: String) = CoroutineExceptionHandler { _, throwable ->
    HMSLogger.e(tag, "Uncaught exception in coroutine: ${throwable.message}", throwable)
}
