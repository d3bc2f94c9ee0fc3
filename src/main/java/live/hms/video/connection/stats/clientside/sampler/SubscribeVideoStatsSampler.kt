/*
 * Collects statistics for one received video track into timed samples and returns them as a
 * VideoAnalytics batch. The three add overloads do two things: they overwrite running totals
 * (frames, PLI, NACK, pauses, freezes) and they append per-reading values (frame size,
 * jitter-buffer delay, audio/video sync offset) to lists. When a SAMPLE_DURATION window has
 * elapsed, or when publishing is forced, shouldSample turns these values into one
 * VideoSamplesSubscribe. That sample holds averages of the lists and differences from the previous
 * totals, and the lists are then cleared. getCollectedSamples can force a final sample and returns
 * copies of the stored samples.
 */
package live.hms.video.connection.stats.clientside.sampler

import org.webrtc.RTCStats
import live.hms.video.connection.stats.clientside.model.VideoAnalytics
import live.hms.video.connection.stats.clientside.model.VideoSamplesSubscribe
import live.hms.video.sdk.models.HMSPeer

class SubscribeVideoStatsSampler constructor(
    val SAMPLE_DURATION: Double,
    val trackId: String,
    val ssrc: String
) {

    private val subscribeVideoStatsSample: MutableList<VideoSamplesSubscribe> by lazy {
        mutableListOf()
    }

    /**
     * Start of the current window. A value of zero or less means no window has started, and the
     * first check only records the timestamp.
     */
    var videoSampleWindowStart: Double = 0.0

    fun hasSample(): Boolean {
        return subscribeVideoStatsSample.isNotEmpty()
    }

    /**
     * Holds the totals as of the previous sample, not differences. Only its PLI, NACK, pause and
     * freeze fields are read.
     */
    var lastSample: VideoSamplesSubscribe? = null

    fun resetSamples() {
        // lastSample is kept across a clear, so the next sample's differences still have a
        // reference point.
        subscribeVideoStatsSample.clear()
    }

    private val frameWidthAverage: MutableList<Int> = mutableListOf()
    private val frameHeightAverage: MutableList<Int> = mutableListOf()
    private val bufferJitterDelayAverage: MutableList<Double> = mutableListOf()
    var framesReceived: Float = 0.0f
    var framesDropped: Float = 0.0f
    var framesDecoded: Float = 0.0f

    /**
     * The value -1 marks "no earlier sample", so the first sample uses the raw total instead of a
     * difference.
     */
    var lastFramesReceived: Float = -1.0f
    var lastFramesDropped: Float = -1.0f
    var lastFramesDecoded: Float = -1.0f

    var pliCount: Int = 0
    var nackCount: Int = 0

    var pauseCount: Int = 0
    var freezeCount: Int = 0
    var totalPausesDuration: Float = 0.0F
    var totalFreezesDuration: Float = 0.0F

    /**
     * Long.MAX_VALUE entries mark readings taken while a track was muted or audio stats were
     * missing. They are filtered out before averaging.
     */
    var avSyncMsAvg: MutableList<Long> = mutableListOf()

    // return true if was sampled
    fun shouldSample(currentTimeStamp: Double, forcePublish: Boolean = false): Boolean {
        // shouldSampleVideo runs before forcePublish is checked, so even a forced call can start
        // or move the window.
        if(!shouldSampleVideo(currentTimeStamp) && !forcePublish) {
            return false
        }

        // lastSample holds the totals at the previous sample, so the pli, nack, pause and freeze
        // fields are computed against them.
        val avSyncMsAvgs = avSyncMsAvg.filter {
            it!=Long.MAX_VALUE
        }

        // Counts the frame readings in this window and uses 1 when there are none, which avoids
        // dividing by zero. Example: a received total of 300, then 420, with 4 readings gives (420
        // - 300) / 4 = 30.
        val sampleSize = if(frameWidthAverage.size == 0) 1 else frameWidthAverage.size

        subscribeVideoStatsSample.add(VideoSamplesSubscribe(
            timestamp = currentTimeStamp.toLong(),
            avg_frames_received_per_sec = if (lastFramesReceived == -1f) framesReceived / sampleSize else (framesReceived - lastFramesReceived) / sampleSize,
            avg_frames_dropped_per_sec = if (lastFramesDropped == -1f) framesDropped / sampleSize else (framesDropped - lastFramesDropped) / sampleSize,
            avg_frames_decoded_per_sec = if (lastFramesDecoded == -1f) framesDecoded / sampleSize else (framesDecoded - lastFramesDecoded) / sampleSize,
            total_pli_count = if(lastSample == null) pliCount else pliCount - lastSample!!.total_pli_count,
            total_nack_count = if(lastSample == null) nackCount else nackCount - lastSample!!.total_nack_count,
            avg_av_sync_ms = if(avSyncMsAvgs.isEmpty()) 0 else avSyncMsAvgs.average().toInt(),
            frame_width = if(frameWidthAverage.isEmpty()) 0 else frameWidthAverage.average().toInt(),
            frame_height = if(frameHeightAverage.isEmpty()) 0 else frameHeightAverage.average().toInt(),
            pause_count = if(lastSample == null) pauseCount else pauseCount - lastSample!!.pause_count,
            pause_duration_seconds = if(lastSample == null) totalPausesDuration else totalPausesDuration - lastSample!!.pause_duration_seconds,
            freeze_count = if(lastSample == null) freezeCount else freezeCount - lastSample!!.freeze_count,
            freeze_duration_seconds = if(lastSample == null) totalFreezesDuration else totalFreezesDuration - lastSample!!.freeze_duration_seconds,
            avg_jitter_buffer_delay = if (bufferJitterDelayAverage.isEmpty()) 0f
            else bufferJitterDelayAverage.average().toFloat()
        ))

        // Frame, pli, nack, pause and freeze counters are cumulative, so the current totals become
        // the baseline for the next sample.
        lastFramesReceived = framesReceived
        lastFramesDropped = framesDropped
        lastFramesDecoded = framesDecoded
        // Only the total fields of this baseline matter. Its averages are zeroed because nothing
        // reads them.
        lastSample = VideoSamplesSubscribe(currentTimeStamp.toLong(), 0f, 0f, 0f, pliCount, nackCount, 0, 0, 0,
            pauseCount, totalPausesDuration, freezeCount, totalFreezesDuration, 0f)
        // Clears only the per-window lists. The cumulative totals stay, because later readings
        // overwrite them.
        reset()
        return true
    }

    private fun shouldSampleVideo(currentTimeStamp: Double): Boolean {

        if (videoSampleWindowStart <= 0) {
            videoSampleWindowStart = currentTimeStamp
            return false
        }

        // Example: with a window start of 1000, a duration of 10000 and a current time of 11000, a
        // sample is due and the window restarts at 11000.
        if ((currentTimeStamp - videoSampleWindowStart) >= SAMPLE_DURATION) {
            videoSampleWindowStart = currentTimeStamp
            return true
        }
        return false
    }

    private fun reset() {
        frameWidthAverage.clear()
        frameHeightAverage.clear()
        bufferJitterDelayAverage.clear()
        avSyncMsAvg.clear()
    }

    fun getCollectedSamples(forcePublish : Boolean): VideoAnalytics {

        if(forcePublish) {
            // A forced sample is stamped with wall-clock milliseconds, and the window start moves
            // to that time.
            shouldSample(System.currentTimeMillis().toDouble(), forcePublish)
        }

        // Builds a new list of copies, so a later resetSamples or new sample does not change the
        // list the caller received.
        val deepCopy = mutableListOf<VideoSamplesSubscribe>().also {
            subscribeVideoStatsSample.forEach { sample ->
                it.add(sample.copy())
            }
        }
        return VideoAnalytics(rid = null, videoSamples = deepCopy, ssrc = ssrc, source = "regular", trackId = trackId)
    }

    /**
     * Frame, PLI and NACK totals are overwritten on each call. Frame width and height are appended
     * once per call, so their list size is the reading count used in shouldSample.
     */
    fun add(
        framesReceived: Int,
        framesDropped: Long,
        framesDecoded: Long,
        pliCount: Number,
        nackCount: Number,
        frameWidth: Number,
        frameHeight: Number,
        jitterBufferEmittedCount: Number,
        jitterBufferDelay: Double
    ) {
        this.framesReceived = framesReceived.toFloat()
        this.framesDropped = framesDropped.toFloat()
        this.framesDecoded = framesDecoded.toFloat()
        frameWidthAverage.add(frameWidth.toInt())
        frameHeightAverage.add(frameHeight.toInt())
        // Skips readings with no emitted frames. Otherwise it stores the delay per emitted frame;
        // for example, 2.4 / 60 = 0.04.
        if(jitterBufferEmittedCount.toInt()!=0)
            bufferJitterDelayAverage.add(
                (jitterBufferDelay) / jitterBufferEmittedCount.toDouble()
            )
        this.pliCount = pliCount.toInt()
        this.nackCount = nackCount.toInt()
    }

    /**
     * Pause and freeze totals are overwritten. shouldSample later subtracts the previous totals
     * held in lastSample.
     */
    fun add(
        pauseCount: Long,
        freezeCount: Long,
        totalPausesDuration: Double,
        totalFreezesDuration: Double,
    ) {
        this.pauseCount = pauseCount.toInt()
        this.freezeCount = freezeCount.toInt()

        this.totalPausesDuration = totalPausesDuration.toFloat()
        this.totalFreezesDuration = totalFreezesDuration.toFloat()
    }

    /**
     * Records the audio playout time minus the video playout time, each truncated to Long before
     * subtracting.
     */
    fun add(videoEstimatedPlayoutTimestamp: Double, peer: HMSPeer?, getAudioStats: (trackId: String) -> RTCStats?) {
        val videoTrack = peer?.videoTrack
        val audioTrack = peer?.audioTrack

        if(videoTrack?.isMute == true || audioTrack?.isMute == true) {
            avSyncMsAvg.add(Long.MAX_VALUE)
            return
        }

        // With no peer or a missing track, nothing is recorded, so the reading counts for nothing
        // in the sync average.
        if(audioTrack == null || videoTrack == null) return

        val receivedAudioStats = getAudioStats(audioTrack.trackId ?: "")
        if (receivedAudioStats == null) {
            avSyncMsAvg.add(Long.MAX_VALUE)
            return
        }
        // An absent or non-Double estimatedPlayoutTimestamp is read as 0.0, which still adds an
        // offset entry.
        val audioEstimatedPlayoutTimestamp =
            receivedAudioStats.members["estimatedPlayoutTimestamp"] as? Double ?: 0.0

        avSyncMsAvg.add(audioEstimatedPlayoutTimestamp.toLong() - videoEstimatedPlayoutTimestamp.toLong())
    }

}
