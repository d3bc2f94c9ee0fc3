package live.hms.video.utils

/**
 * Runs block until it returns, at most maxAttempts times (3 when null), telling onFailure of each
 * failed attempt; the last failure is thrown when every attempt failed.
 */
suspend fun <T> withRetry(block: suspend () -> T, onFailure: (Exception) -> Unit, maxAttempts: Int?): T {
    var lastError: Exception? = null
    repeat(maxAttempts ?: 3) {
        try {
            // Returns from withRetry itself because repeat is inline, so the first success ends
            // the loop and skips later attempts.
            return block()
        } catch (e: Exception) {
            onFailure(e)
            lastError = e
        }
    }
    throw lastError!!
}
