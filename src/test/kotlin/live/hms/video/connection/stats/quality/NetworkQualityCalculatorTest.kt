/*
 * Pins calculateNetworkQuality's scores of 1 to 5 against the loss ratio, read as lost packets
 * over packets: 5 of 100,000 (0.005%) scores 5, 1 of 100 (1%) scores 1, and no packets at all
 * scores 5.
 */
package live.hms.video.connection.stats.quality

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkQualityCalculatorTest {

    private val calculator = NetworkQualityCalculator()

    @Test
    fun scoresFallWithThePacketLossPercentage() {
        assertEquals(5, calculator.calculateNetworkQuality(0, 0))
        assertEquals(5, calculator.calculateNetworkQuality(100_000, 5))
        assertEquals(4, calculator.calculateNetworkQuality(10_000, 2))
        assertEquals(3, calculator.calculateNetworkQuality(2_000, 1))
        assertEquals(2, calculator.calculateNetworkQuality(1_000, 5))
        assertEquals(1, calculator.calculateNetworkQuality(100, 1))
    }
}
