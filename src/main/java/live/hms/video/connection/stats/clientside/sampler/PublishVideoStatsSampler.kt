/*
 * Collects publish-side video stats for one track or layer into time windows, and turns each
 * closed window into a VideoSamplesPublish entry. The add overloads buffer bitrate, fps, quality,
 * jitter, loss and round-trip values, and shouldSample averages them into a sample once
 * SAMPLE_DURATION has passed or when forced. A change of reported width or height forces a sample,
 * so each entry describes a single resolution. Samples accumulate until getCollectedSamples copies
 * them out and resetSamples or clearCurrentSampledStats drops them.
 */
package live.hms.video.connection.stats.clientside.sampler

import live.hms.video.connection.degredation.QualityLimitationReasons
import live.hms.video.connection.stats.clientside.model.QualityLimitation
import live.hms.video.connection.stats.clientside.model.Size
import live.hms.video.connection.stats.clientside.model.VideoAnalytics
import live.hms.video.connection.stats.clientside.model.VideoSamplesPublish

/**
 * Statistics for publish video.
 */
class PublishVideoStatsSampler constructor(
    val SAMPLE_DURATION: Double,
    val trackId: String,
    val rid: String?,
    val ssrc: String,
    val source: String = "regular"
) {
    private val localVideoSamples: MutableList<VideoSamplesPublish> by lazy { mutableListOf() }

    /**
     * These are null until the first add call, so that first call takes the accumulating branch
     * instead of forcing a sample.
     */
    private var lastKnownWidth: Int? = null
    private var lastKnownHeight: Int? = null

    val roundTripTimeMs = mutableListOf<Long>()
    val jitterMs = mutableListOf<Double>()
    var totalPacketsLost: Long = 0
    var totalPacketSendDelay: Double = 0.0
    var packetsSent: Long = 0
    val avgBitrateBps = mutableListOf<Long>()
    val fps = mutableListOf<Int>()
    val avgAvailableOutgoingBitrateBps = mutableListOf<Long>()
    /**
     * Only the latest reasons are kept. reset does not clear them, so a window without a new add
     * call repeats the previous values.
     */
    var qualityReasons: QualityLimitationReasons? = null
    /**
     * Starts at -1 so the first check only records a start. reset sets it to 0, which the same
     * check also treats as unset.
     */
    var videoSampleWindowStart: Double = -1.0


    fun shouldSample(currentTimeStamp: Double, isForceSample: Boolean = false): Boolean {
        // Without force, no sample is written until a full window has passed.
        if (!isForceSample && !shouldSampleVideo(currentTimeStamp)) {
            return false
        }

        localVideoSamples.add(
            VideoSamplesPublish(
                timestamp = currentTimeStamp.toLong(),
                avgRoundTripTimeMs = if (roundTripTimeMs.isEmpty()) 0 else roundTripTimeMs.average().toInt(),
                avgAvailableOutgoingBitrateBps = if (avgAvailableOutgoingBitrateBps.isEmpty()) 0 else avgAvailableOutgoingBitrateBps.average().toLong(),
                avgBitrateBps = if (avgBitrateBps.isEmpty()) 0 else avgBitrateBps.average().toLong(),

                avgJitterMs = if (jitterMs.isEmpty()) 0f else jitterMs.average().toFloat(),
                totalPacketsLost = totalPacketsLost,
                avg_fps = if (fps.isEmpty()) 0 else fps.average().toInt(),
                total_quality_limitation = QualityLimitation(
                    bandwidthMs = qualityReasons?.bandWidth?.toFloat() ?: 0f,
                    cpuMs = qualityReasons?.cpu?.toFloat() ?: 0f
                ),
                resolution = Size(lastKnownWidth?:0, lastKnownHeight?:0),
                totalPacketSendDelay = totalPacketSendDelay,
                packetsSent = packetsSent
            )
        )
        // reset leaves packetsSent, totalPacketSendDelay, qualityReasons and the last known size.
        // The next sample repeats these until add updates them.
        reset()
        return true
    }

    fun add(
        width: Int?,
        height: Int?,
        qualityReasons: QualityLimitationReasons,
        availableOutgoingBitrate: Double,
        fps: Int,
        trackId: String,
        bitRate: Double,
        totalPacketSendDelay: Double,
        packetsSent: Long,
        timestamp: Double
    ) {
        // A change of size forces a sample of the stats collected so far.
        if (lastKnownWidth != null && lastKnownHeight != null && (lastKnownWidth != width || lastKnownHeight != height)) {
            // On this path the sample closes the stats collected so far, under the size they
            // belong to. This call's bitrate, fps and quality values are not added to any list, so
            // the next window starts without them.
            shouldSample(timestamp, isForceSample = true)
            // The size is updated after the forced sample, so the closed sample keeps the old size
            // and the next window takes the new one.
            lastKnownWidth = width
            lastKnownHeight = height
        } else {
            lastKnownWidth = width
            lastKnownHeight = height

            // A zero available bitrate is skipped and not averaged in. A window with no nonzero
            // value reports 0.
            if (availableOutgoingBitrate != 0.0)
                avgAvailableOutgoingBitrateBps.add(availableOutgoingBitrate.toLong())

            this.qualityReasons = qualityReasons
            this.fps.add(fps)

            // The rate is truncated before scaling, so 12.7 is stored as 12000.
            avgBitrateBps.add(bitRate.toLong() * 1000)
        }

        // Both branches overwrite these with the latest values passed in, so a sample reports
        // whatever was last given, not a per-window sum.
        this.packetsSent = packetsSent
        this.totalPacketSendDelay = totalPacketSendDelay
    }

    fun add(jitter: Double, packetLoss: Int, roundTripTime: Double) {
        // Overwritten, not summed, so a sample reports the last loss count seen in its window.
        totalPacketsLost = packetLoss.toLong()
        jitterMs.add(jitter * 1000)
        roundTripTimeMs.add((roundTripTime * 1000).toLong())
    }

    private fun reset() {
        videoSampleWindowStart = 0.0
        roundTripTimeMs.clear()
        avgAvailableOutgoingBitrateBps.clear()
        fps.clear()
        jitterMs.clear()
        totalPacketsLost = 0
        avgBitrateBps.clear()
    }

    /**
     * With SAMPLE_DURATION 5000 and a start of 1000, a call at 5999 returns false and a call at
     * 6000 returns true and moves the start to 6000.
     */
    private fun shouldSampleVideo(currentTimeStamp: Double): Boolean {
        //Ignoring for very FIRST Sample..
        if (videoSampleWindowStart <= 0) {
            videoSampleWindowStart = currentTimeStamp
            return false
        } else if (currentTimeStamp - videoSampleWindowStart >= SAMPLE_DURATION) {
            videoSampleWindowStart = currentTimeStamp
            return true
        }

        return false
    }

    fun hasSample(): Boolean = localVideoSamples.isNotEmpty()

    fun getCollectedSamples(force:Boolean = false): VideoAnalytics {
        if (force) {
            // A forced sample is stamped with wall-clock milliseconds, whatever unit the caller's
            // own timestamps use.
            shouldSample(System.currentTimeMillis().toDouble(), isForceSample = true)
        }
        // rid may be null and is passed through unchanged. The returned list is new, so later
        // clearing leaves it intact.
        return VideoAnalytics(rid, ArrayList(localVideoSamples.map { it.copy() }), trackId, ssrc, source)
    }

    fun resetSamples() {
        localVideoSamples.clear()
    }

    /**
     * Drops the stored samples and the current window's lists, but keeps the size, qualityReasons,
     * packetsSent and totalPacketSendDelay.
     */
    fun clearCurrentSampledStats() {
        resetSamples()
        reset()
    }

}
