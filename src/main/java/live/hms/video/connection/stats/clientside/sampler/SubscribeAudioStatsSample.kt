/*
 * Turns a stream of cumulative inbound audio counters for one track into periodic
 * AudioSamplesSubscribe records that hold each counter's growth per interval. Each add call
 * overwrites the counter fields with the latest totals and appends to two per-interval lists:
 * audio-level flags and jitter buffer delay. Once SAMPLE_DURATION has passed, shouldSample
 * subtracts the totals saved in lastSample, sums or averages the lists, and saves the new totals
 * for the next interval. Records accumulate until getCollectedSamples copies them and resetSamples
 * clears them.
 */
package live.hms.video.connection.stats.clientside.sampler

import live.hms.video.connection.stats.clientside.model.AudioAnalytics
import live.hms.video.connection.stats.clientside.model.AudioSamplesSubscribe

class SubscribeAudioStatsSample(val SAMPLE_DURATION: Double, val trackId: String, val ssrc:String) {
    private val subscribeAudioStatsSample by lazy {
        mutableListOf<AudioSamplesSubscribe>()
    }

    var audioSampleWindowStart = 0.0
    val audioLevelList = mutableListOf<Int>()
    val jitterBufferDelay = mutableListOf<Double>()
    var audioConcealedSamples: Long = 0L
    var audioTotalSampleReceived: Long = 0L
    var audioConcealmentEvents: Long = 0L
    var fecPacketDiscarded: Long = 0L
    var fecPacketReceived: Long = 0L
    var totalSampleDuration: Float = 0.0f
    var totalPacketReceived: Long = 0L
    var totalPacketLost: Long = 0L
    /**
     * Holds only the cumulative counters from the previous sample. Its audio level and jitter
     * fields are written as zero and are never read.
     */
    var lastSample : AudioSamplesSubscribe? = null

    fun shouldSample(currentTimeStamp: Double): Boolean {
        if (shouldSampleAudio(currentTimeStamp)) {
            // Counter values are reported relative to the totals at the previous sample when there
            // is one.
            subscribeAudioStatsSample.add(
                AudioSamplesSubscribe(
                    timestamp = currentTimeStamp.toLong(),
                    audio_level_high_seconds = if (audioLevelList.isEmpty()) 0L else audioLevelList.sum().toLong(),
                    audio_concealed_samples = if(lastSample == null) {
                        // With no previous sample, the full cumulative total is reported as the
                        // growth.
                        audioConcealedSamples
                    }else{
                        // Each subtraction uses the cumulative total kept in lastSample. For
                        // example, cumulative 500 then 800 gives 500 then 300.
                        audioConcealedSamples - lastSample!!.audio_concealed_samples
                    },
                    audio_total_samples_received = if(lastSample == null) {
                        audioTotalSampleReceived
                    } else {
                        audioTotalSampleReceived -  lastSample!!.audio_total_samples_received
                    },
                    audio_concealment_events = if(lastSample == null) {
                        audioConcealmentEvents
                    }else{
                        audioConcealmentEvents -  lastSample!!.audio_concealment_events
                    },
                    fec_packets_discarded = if(lastSample == null) {
                        fecPacketDiscarded
                    }else{
                        fecPacketDiscarded - lastSample!!.fec_packets_discarded
                    },
                    fec_packets_received = if(lastSample == null) {
                        fecPacketReceived
                    }else{
                        fecPacketReceived  - lastSample!!.fec_packets_received
                    },
                    total_samples_duration = if(lastSample == null) {
                        totalSampleDuration
                    }else{
                        totalSampleDuration  - lastSample!!.total_samples_duration
                    },
                    total_packets_received = if(lastSample == null) {
                        totalPacketReceived
                    } else {
                        totalPacketReceived - lastSample!!.total_packets_received
                    },
                    total_packets_lost =  if(lastSample == null) {
                        totalPacketLost
                    }else{
                        totalPacketLost  - lastSample!!.total_packets_lost
                    },
                    jitter_buffer_delay = if (jitterBufferDelay.isEmpty()) 0.0 else jitterBufferDelay.average()
                )
            )
            // lastSample keeps the cumulative totals, not this sample's differences, so the next
            // subtraction gives the growth since now.
            lastSample = AudioSamplesSubscribe(currentTimeStamp.toLong(), 0L, audioConcealedSamples, audioTotalSampleReceived,
                audioConcealmentEvents, fecPacketDiscarded, fecPacketReceived, totalSampleDuration, totalPacketReceived, totalPacketLost, 0.0)
            // The counter fields are not cleared. If shouldSample fires again with no add in
            // between, every counter difference comes out as 0.
            reset()
            return true
        }
        return false
    }


    /**
     * The first call only opens the window. Later windows start at the time of the previous
     * sample. With SAMPLE_DURATION 5000, calls at 1000, 4000, 6000 and 11000 take samples at 6000
     * and 11000.
     */
    private fun shouldSampleAudio(currentTimeStamp: Double): Boolean {
        if (audioSampleWindowStart <= 0) {
            audioSampleWindowStart = currentTimeStamp
            return false
        }
        if (currentTimeStamp - audioSampleWindowStart >= SAMPLE_DURATION) {
            audioSampleWindowStart = currentTimeStamp
            return true
        }
        return false
    }

    fun hasSample(): Boolean {
        return subscribeAudioStatsSample.isNotEmpty()
    }

    /**
     * source is always "regular" here. The records are copies and remain in the list until
     * resetSamples is called.
     */
    fun getCollectedSamples(): AudioAnalytics {
        return AudioAnalytics(
            audioSample = subscribeAudioStatsSample.map { it.copy() },
            trackId =  trackId,
            ssrc = ssrc,
            source ="regular"
        )
    }

    fun resetSamples(){
        // lastSample is kept, so the next sample is still compared with its totals, rather than
        // reporting the full cumulative totals again.
        subscribeAudioStatsSample.clear()
    }

    private fun reset() {
        audioLevelList.clear()
        // Unlike the publish sampler, audioSampleWindowStart is not cleared here. The next
        // interval starts from the time of the sample just taken.
        jitterBufferDelay.clear()
    }

    /**
     * The Number parameters are converted with toLong, so any fractional part is truncated before
     * it is stored.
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
        jitterBufferDelay: Double
    ) {
        // Counts the reports in which the audio level was above the speaking threshold.
        audioLevelList.add(if(audioLevel > 0.05) 1 else 0)
        this.audioConcealedSamples = audioConcealedSamples
        this.audioTotalSampleReceived = audioTotalSampleReceived.toLong()
        this.audioConcealmentEvents = audioConcealmentEvents.toLong()
        this.fecPacketDiscarded = fecPacketDiscarded.toLong()
        this.fecPacketReceived = fecPacketReceived.toLong()
        this.totalSampleDuration = totalSampleDuration
        this.totalPacketReceived = totalPacketReceived
        this.totalPacketLost = totalPacketLost
        // Seconds become milliseconds, so 0.12 is stored as 120.
        this.jitterBufferDelay.add(jitterBufferDelay * 1000)
    }
}
