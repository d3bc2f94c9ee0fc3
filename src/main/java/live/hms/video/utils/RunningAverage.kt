/*
 * Keeps a running sum and count of Long samples; reset clears both.
 */
package live.hms.video.utils

import kotlin.math.floor

class RunningAverage {
    private var total = 0L
    private var count = 0L

    fun add(item: Long) {
        count++
        total += item
    }

    /**
     * Mean rounded down: samples 3 and 4 give 3.0, and no samples give 0.0.
     */
    val avg: Double
        get() = if (count == 0L) 0.0 else floor(total.toDouble() / count)

    fun reset() {
        total = 0L
        count = 0L
    }

    companion object {
        const val TAG = "RunningAverage"
    }
}
