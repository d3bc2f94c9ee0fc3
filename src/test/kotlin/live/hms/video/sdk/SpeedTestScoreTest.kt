/*
 * Pins how getSpeedTestScore maps a speed to the key of the range it falls in: 100.0 scores 3, so
 * a lower limit belongs to its range, and an upper limit of 0 is open-ended. A speed outside every
 * range scores 0, and a null speed scores -1.
 */
package live.hms.video.sdk

import live.hms.video.signal.init.RangeLimits
import org.junit.Assert.assertEquals
import org.junit.Test

class SpeedTestScoreTest {

    @Test
    fun theScoreIsTheRangeTheSpeedFallsIn() {
        val scores = sortedMapOf(1 to RangeLimits(0, 100), 3 to RangeLimits(100, 500), 5 to RangeLimits(500, 0))
        val test = SpeedTest()
        assertEquals(1, test.getSpeedTestScore(99.9, scores))
        assertEquals(3, test.getSpeedTestScore(100.0, scores))
        assertEquals(5, test.getSpeedTestScore(500.0, scores))
        assertEquals(5, test.getSpeedTestScore(1e6, scores))
        assertEquals(0, test.getSpeedTestScore(50.0, sortedMapOf(2 to RangeLimits(100, 200))))
        assertEquals(-1, test.getSpeedTestScore(null, scores))
    }
}
