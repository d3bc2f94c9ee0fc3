package live.hms.video.connection.stats.quality

class NetworkQualityCalculator() {
    // Score from 5 (best) to 1 (worst), based on the packet loss percentage
    fun calculateNetworkQuality(totalPackets: Long, packetLoss: Long): Int {
        // With no packets counted, the score is 5 so the division below never divides by zero.
        if (totalPackets == 0L) return 5

        // The ratio is scaled by 100, so 1 lost out of 2000 gives 0.05 and scores 3.
        val packetLossPercentage = (packetLoss * 100.0) / totalPackets

        return when {
            packetLossPercentage < 0.01 -> 5
            packetLossPercentage < 0.04 -> 4
            packetLossPercentage < 0.1 -> 3
            packetLossPercentage < 1.0 -> 2
            else -> 1
        }
    }
}
