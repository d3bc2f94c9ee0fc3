/*
 * Gathers audio statistics for one subscribed track into time-windowed samples. Callers feed
 * cumulative counters and per-reading values through add, then call shouldSample with a timestamp.
 * Once SAMPLE_DURATION has passed, shouldSample appends a sample holding counter deltas, the count
 * of audible readings and the mean jitter buffer delay. The per-window lists are cleared after
 * each sample, while the counter fields and lastSample carry over. getCollectedSamples wraps the
 * stored samples in AudioAnalytics, optionally forcing a sample first, and resetSamples empties
 * the stored list.
 */
package live.hms.video.connection.stats.clientside.sampler

import live.hms.video.connection.stats.clientside.model.AudioAnalytics
import live.hms.video.connection.stats.clientside.model.AudioSamplesSubscribe

class SubscribeAudioStatsSampler(
    val SAMPLE_DURATION: Double,
    val trackId: String,
    val ssrc: String
) {
    /**
     * Samples pile up here until resetSamples; getCollectedSamples reads them without clearing.
     */
    private val subscribeAudioStatsSample by lazy { mutableListOf<AudioSamplesSubscribe>() }
    /**
     * A value of zero or below means no window has started yet.
     */
    var audioSampleWindowStart: Double = 0.0
    /**
     * Gets one entry per add call, 1 for an audible reading and 0 otherwise; its sum becomes
     * audio_level_high_seconds.
     */
    val audioLevelList = mutableListOf<Int>()
    /**
     * Gets one per-emission delay per add call with a nonzero emitted count; the sample stores
     * their mean.
     */
    val jitterBufferDelayAverage = mutableListOf<Double>()

    var audioConcealedSamples: Long = 0L
    var audioTotalSampleReceived: Long = 0L
    var audioConcealmentEvents: Long = 0L
    var fecPacketDiscarded: Long = 0L
    var fecPacketReceived: Long = 0L
    var totalSampleDuration: Float = 0f
    var totalPacketReceived: Long = 0L
    var totalPacketLost: Long = 0L
    var lastSample: AudioSamplesSubscribe? = null

    fun shouldSample(
        currentTimeStamp: Double,
        forcePublish: Boolean = false
    ): Boolean {
        // shouldSampleAudio is evaluated before forcePublish, so a forced call still moves or
        // starts the window.
        if (!shouldSampleAudio(currentTimeStamp) && !forcePublish) return false
        // Counters arrive as cumulative totals from add, so each sample stores the change since
        // the previous one. With lastSample holding a total of 500 concealed samples and a current
        // total of 620, this sample records 120.
        subscribeAudioStatsSample.add(
            AudioSamplesSubscribe(
                timestamp = currentTimeStamp.toLong(),
                audio_level_high_seconds = if (audioLevelList.isEmpty()) 0 else audioLevelList.sum().toLong(),
                audio_concealed_samples = if (lastSample == null) {
                    audioConcealedSamples
                } else {
                    audioConcealedSamples - lastSample!!.audio_concealed_samples
                },
                audio_total_samples_received = if (lastSample == null) {
                    audioTotalSampleReceived
                } else {
                    audioTotalSampleReceived - lastSample!!.audio_total_samples_received
                },
                audio_concealment_events = if (lastSample == null) {
                    audioConcealmentEvents
                } else {
                    audioConcealmentEvents - lastSample!!.audio_concealment_events
                },
                fec_packets_discarded = if (lastSample == null) {
                    fecPacketDiscarded
                } else {
                    fecPacketDiscarded - lastSample!!.fec_packets_discarded
                },
                fec_packets_received = if (lastSample == null) {
                    fecPacketReceived
                } else {
                    fecPacketReceived - lastSample!!.fec_packets_received
                },
                total_samples_duration = if (lastSample == null) {
                    totalSampleDuration
                } else {
                    totalSampleDuration - lastSample!!.total_samples_duration
                },
                total_packets_received = if (lastSample == null) {
                    totalPacketReceived
                } else {
                    totalPacketReceived - lastSample!!.total_packets_received
                },
                total_packets_lost = if (lastSample == null) {
                    totalPacketLost
                } else {
                    totalPacketLost - lastSample!!.total_packets_lost
                },
                jitter_buffer_delay = if (jitterBufferDelayAverage.isEmpty()) 0.0 else jitterBufferDelayAverage.average()
            )
        )
        // lastSample keeps the cumulative totals, not this sample's deltas, for the next delta.
        lastSample = AudioSamplesSubscribe(currentTimeStamp.toLong(), 0L, audioConcealedSamples, audioTotalSampleReceived,
            audioConcealmentEvents, fecPacketDiscarded, fecPacketReceived, totalSampleDuration, totalPacketReceived, totalPacketLost, 0.0)
        // Clearing the per-window lists means a window with no add calls records a level of 0 and
        // a jitter of 0.0.
        reset()
        return true
    }

    private fun shouldSampleAudio(currentTimeStamp: Double): Boolean {
        // The first call only opens the window and reports no sample.
        if (audioSampleWindowStart <= 0) {
            audioSampleWindowStart = currentTimeStamp
            return false
        }
        // With SAMPLE_DURATION 10000 and a window start of 1000, a call at 11000 gives 10000 >=
        // 10000, so it samples and the next window starts at 11000.
        if (currentTimeStamp - audioSampleWindowStart >= SAMPLE_DURATION) {
            audioSampleWindowStart = currentTimeStamp
            return true
        }
        return false
    }

    fun hasSample(): Boolean {
        return subscribeAudioStatsSample.isNotEmpty()
    }

    fun getCollectedSamples(forcePublish: Boolean): AudioAnalytics {
        if(forcePublish) {
            // The forced sample is stamped with wall-clock milliseconds, and that time also
            // becomes the new window start.
            shouldSample(System.currentTimeMillis().toDouble(), forcePublish)
        }
        return AudioAnalytics(
            subscribeAudioStatsSample.map {
            // map builds a new list, so a later resetSamples does not empty the returned
            // analytics.
            it.copy()
        }, trackId, ssrc, "regular")
    }

    fun resetSamples() {
        // lastSample is kept, so the next delta in shouldSample is still taken against its totals.
        subscribeAudioStatsSample.clear()
    }

    private fun reset() {
        audioLevelList.clear()
        jitterBufferDelayAverage.clear()
    }

    /**
     * Counter arguments are cumulative totals that overwrite the fields, so only the last call
     * before a sample sets its counters. The level and jitter values are appended per call
     * instead.
     */
    fun add(
        audioLevel: Double,
        audioConcealedSamples: Long,
        audioTotalSampleReceived: Number,
        audioConcealmentEvents: Number,
        fecPacketDiscarded: Number,
        fecPacketReceived: Number,
        totalSampleDuration: Float,
        totalPacketReceived: Long,
        totalPacketLost: Long,
        jitterBufferDelay: Double,
        jitterBufferEmittedCount: Number
    ) {
        // Any level above 0.05 counts as audible.
        audioLevelList.add(if (audioLevel > 0.05) 1 else 0)
        this.audioConcealedSamples = audioConcealedSamples
        this.audioTotalSampleReceived = audioTotalSampleReceived.toLong()
        this.audioConcealmentEvents = audioConcealmentEvents.toLong()
        this.fecPacketDiscarded = fecPacketDiscarded.toLong()
        this.fecPacketReceived = fecPacketReceived.toLong()
        this.totalSampleDuration = totalSampleDuration
        this.totalPacketReceived = totalPacketReceived
        this.totalPacketLost = totalPacketLost
        // A zero emitted count would divide by zero, so that reading is skipped. For example, a
        // delay of 0.5 over 25 emissions adds 0.02.
        if (jitterBufferEmittedCount.toInt() != 0) {
            jitterBufferDelayAverage.add(jitterBufferDelay / jitterBufferEmittedCount.toDouble())
        }
    }

}
