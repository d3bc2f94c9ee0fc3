/*
 * Turns WebRTC stats reports into client-side analytics for the local publisher and for remote
 * subscriptions, and pushes them to the analytics service at an interval. setConfig turns each
 * side on and sets its sampling window and push interval; until it enables a side, that side's
 * collector returns at once. Each call to collectPublishStats or collectSubscribeStats first runs
 * shouldPublishStats, which may queue, flush and reset what earlier calls gathered. It then routes
 * the report's entries into per-stream samplers kept in maps that persist across calls. Finally it
 * calls shouldSample on every sampler with the timestamp taken at the start of that call.
 */
package live.hms.video.connection.stats.clientside.manager

import android.content.Context

import org.webrtc.RTCStats

import java.math.BigInteger

import live.hms.video.connection.degredation.QualityLimitationReasons
import live.hms.video.connection.stats.BitrateCalculator
import live.hms.video.connection.stats.clientside.model.PublishAnalyticPayload
import live.hms.video.connection.stats.clientside.model.PublishVideoSample
import live.hms.video.connection.stats.clientside.model.SubscribeAudioSample
import live.hms.video.connection.stats.clientside.model.SubscribeVideoSample
import live.hms.video.connection.stats.clientside.sampler.PublishAudioStatsSampler
import live.hms.video.connection.stats.clientside.sampler.PublishVideoStatsSampler
import live.hms.video.connection.stats.clientside.sampler.SubscribeAudioStatsSampler
import live.hms.video.connection.stats.clientside.sampler.SubscribeVideoStatsSampler
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.signal.init.Stats
import live.hms.video.utils.HMSUtils

/**
 * Takes statsInitTime in epoch milliseconds, since it seeds both last-push times compared against
 * System.currentTimeMillis. getPeerFromVideoTrackID maps a remote video track identifier to its
 * peer, or to null, and is passed on to the subscribe video sampler.
 */
class StatsSamplingManager(
    val statsInitTime: Long,
    val analyticsEventsService: AnalyticsEventsService,
    val applicationContext: Context,
    val getPeerFromVideoTrackID: (String) -> HMSPeer?
) {
    /**
     * The defaults are in milliseconds: 30 000 for the publish window, 60 000 for the subscribe
     * window and 300 000 for both push intervals. setConfig may overwrite them.
     */
    val DEFAULT_SAMPLE_DURATION = 30 * 1000
    val DEFAULT_SUBSCRIBE_SAMPLE_DURATION = 1 * 60 * 1000
    val DEFAULT_PUBLISH_INTERVAL = 5 * 60 * 1000
    var isPublishStatsEnabled = false
    var isSubscribeStatsEnabled = false

    var publishStatsMaxSampleWindowSize = DEFAULT_SAMPLE_DURATION
    var publishStatsMaxSamplePushInterval = DEFAULT_PUBLISH_INTERVAL

    var subscribeStatsMaxSampleWindowSize = DEFAULT_SUBSCRIBE_SAMPLE_DURATION
    var subscribeStatsMaxSamplePushInterval = DEFAULT_PUBLISH_INTERVAL

    /**
     * Both clocks start at statsInitTime, so the first timed push comes one interval after it. For
     * example, 1 000 000 plus 300 000 means no push before 1 300 000 ms.
     */
    var lastPublishedPublisherStatsTime: Long = statsInitTime
    var lastPublishedSubscriberStatsTime: Long = statsInitTime

    var videoSampleWindowStart = -1.0
    /**
     * Each of these holds the wall-clock time of the latest collect call on its side, in
     * milliseconds as a Double. That value is given to every sample and to shouldSample in that
     * pass.
     */
    var publishLastTimeStamp = 0.0
    var subscribeLastTimeStamp = 0.0

    /**
     * Publish and subscribe payloads keep separate counters, and both start at 1.
     */
    var sequenceNumber = 1
    var sequenceSubscriberNumber = 1

    /**
     * There is a single publish audio sampler, while video has one sampler per SSRC, so each
     * simulcast layer is sampled on its own.
     */
    private var localPublisherAudioSampler: PublishAudioStatsSampler? = null
    private val localPublisherVideoSamplerMap: MutableMap<String, PublishVideoStatsSampler> by lazy {
        mutableMapOf()
    }

    /**
     * Subscribe samplers are keyed by the remote track identifier, not by SSRC.
     */
    private val subscriberAudioSamplerMap: MutableMap<String, SubscribeAudioStatsSampler> by lazy {
        mutableMapOf()
    }

    private val subscriberVideoSamplerMap: MutableMap<String, SubscribeVideoStatsSampler> by lazy {
        mutableMapOf()
    }

    private val bitrateCalculator: BitrateCalculator = BitrateCalculator()

    /**
     * This is the last availableOutgoingBitrate read from a candidate-pair entry. It carries over
     * between calls, and setConfig sets it back to 0.0.
     */
    var availableOutgoingBitrate: Double = 0.0

    /**
     * Checks the two sides in turn and pushes each one whose interval has run out, or both when
     * forcePublish is true. A side that is turned off is skipped even when forced.
     */
    fun shouldPublishStats(forcePublish: Boolean = false) {
        if (isPublishStatsEnabled) {
            val currentTime = System.currentTimeMillis()

            // The clock is reset before the payload is built, so the next interval is measured
            // from this push.
            if (currentTime >= lastPublishedPublisherStatsTime + publishStatsMaxSamplePushInterval || forcePublish) {
                lastPublishedPublisherStatsTime = currentTime

                val publishVideos: MutableList<PublishVideoSample> = mutableListOf()
                localPublisherVideoSamplerMap.forEach { (key, localVideoSampler) ->
                    if (localVideoSampler.hasSample() || forcePublish) {
                        val data = localVideoSampler.getCollectedSamples(forcePublish)
                        publishVideos.add(data)
                    }
                }

                // Post-increment, so the first publish payload carries sequence 1.
                val mySequence = sequenceNumber++
                val sampleWindowSize = publishStatsMaxSampleWindowSize
                // The payload timestamp is always statsInitTime, not the push time.
                val timeStamp = statsInitTime

                val publishPayload = PublishAnalyticPayload(
                    sequenceNumber = mySequence,
                    sampleWindowSize = sampleWindowSize,
                    timeStamp = timeStamp,
                    video = publishVideos,
                    audio = if (localPublisherAudioSampler?.hasSample() == true || forcePublish) {
                        // listOfNotNull leaves audio empty when no audio sampler exists yet, even
                        // on a forced push.
                        listOfNotNull(
                            localPublisherAudioSampler?.getCollectedSamples(forcePublish)
                        )
                    } else {
                        listOf()
                    },
                    batteryPercentage = HMSUtils.getBatteryPercentage(applicationContext)
                )

                // The event is queued and then flushed at once, so it is not held back for a later
                // batch.
                analyticsEventsService.queue(AnalyticsEventFactory.clientSideStats(publishPayload))
                    .flush()

                // reset collected samples once we publish
                localPublisherAudioSampler?.resetSamples()
                // Clearing after the push means the next payload holds only samples gathered after
                // this one.
                localPublisherVideoSamplerMap.forEach { (key, localVideoSampler) ->
                    localVideoSampler.resetSamples()
                }

            }
        }

        if (isSubscribeStatsEnabled) {
            val currentTime = System.currentTimeMillis()

            // Same rule as the publish side, using the subscriber push time and interval.
            if (currentTime >= lastPublishedSubscriberStatsTime + subscribeStatsMaxSamplePushInterval || forcePublish) {
                lastPublishedSubscriberStatsTime = currentTime

                var subscribeVideos: MutableList<SubscribeVideoSample> = mutableListOf()
                var subscribeAudios: MutableList<SubscribeAudioSample> = mutableListOf()

                // Unlike the publish side, forcePublish does not add samplers without samples
                // here; it is only passed on to getCollectedSamples.
                subscriberAudioSamplerMap.forEach { (key, audioSampler) ->
                    if (audioSampler.hasSample()) {
                        var data = audioSampler.getCollectedSamples(forcePublish)
                        subscribeAudios.add(data)
                    }
                }

                subscriberVideoSamplerMap.forEach { (key, videoSampler) ->
                    if (videoSampler.hasSample()) {
                        var data = videoSampler.getCollectedSamples(forcePublish)
                        subscribeVideos.add(data)
                    }
                }

                // Subscribe payloads count from their own sequence, separate from the publish one.
                var mySequence = sequenceSubscriberNumber++
                var sampleWindowSize = subscribeStatsMaxSampleWindowSize
                var timeStamp = statsInitTime

                // Subscriber data uses the same payload type as the publisher. The isSubscriber
                // flag passed below marks it as subscriber data.
                var publishPayload = PublishAnalyticPayload(
                    sequenceNumber = mySequence,
                    sampleWindowSize = sampleWindowSize,
                    timeStamp = timeStamp,
                    video = subscribeVideos,
                    audio = subscribeAudios,
                    batteryPercentage = HMSUtils.getBatteryPercentage(applicationContext)
                )

                analyticsEventsService.queue(
                    AnalyticsEventFactory.clientSideStats(
                        publishPayload,
                        isSubscriber = true
                    )
                ).flush()


                // Resetting after the flush keeps payloads from overlapping.
                subscriberAudioSamplerMap.forEach { (key, sampler) ->
                    sampler.resetSamples()
                }
                subscriberVideoSamplerMap.forEach { (key, sampler) ->
                    sampler.resetSamples()
                }

            }
        }
    }


    /**
     * Processes one stats report from the publishing connection. Entries are visited in map order,
     * so availableOutgoingBitrate taken from a candidate-pair entry reaches outbound-rtp entries
     * only if it is visited first; otherwise they get the value from an earlier call.
     */
    fun collectPublishStats(allPublishStats: Map<String?, RTCStats>) {
        if (!isPublishStatsEnabled) {
            return
        }

        // One timestamp is taken for the whole pass, before any push check.
        publishLastTimeStamp = System.currentTimeMillis().toDouble()
        // The push check runs before this report is read, so the payload holds only samples from
        // earlier calls. It also checks the subscribe side.
        shouldPublishStats()

        allPublishStats.forEach { entry ->

            if (entry.value.type == "candidate-pair") {
                // The members are checked first, so a candidate pair without the key leaves the
                // previous value unchanged.
                if (entry.value.members?.containsKey("availableOutgoingBitrate") == true) {
                    availableOutgoingBitrate =
                        entry.value.members["availableOutgoingBitrate"] as? Double ?: 0.0
                }
            }


            // An outbound-rtp entry describes one local sending stream. Its kind decides whether
            // it feeds a video sampler keyed by SSRC or the single audio sampler.
            if (entry.value.type == "outbound-rtp") {

                val rtcStats = entry
                val primaryEntry = rtcStats.value.members
                val timeStamp = rtcStats.value.timestampUs;
                // The track entry linked through this entry's trackId member. It holds the
                // trackIdentifier and the timestamp used for bitrate.
                val extraData = getTrackExtraEntry(entry, allPublishStats)
                val selectedCandidatePair = getSelectedCandidateInfo(allPublishStats)

                // video
                if (entry.value.members.get("kind").toString() == "video" && (extraData?.members?.get(
                        "trackIdentifier"
                    ) is String)
                ) {

                    if (extraData?.members?.get("trackIdentifier") !is String) {
                        return
                    }

                    // The nullable Long is turned into a String. A missing ssrc gives the key
                    // "null", so such entries would share one sampler.
                    val videoSSRC = (primaryEntry["ssrc"] as? Long).toString()
                    val videoWidth = (primaryEntry["frameWidth"] as? Long)?.toInt()
                    val videoHeight = (primaryEntry["frameHeight"] as? Long)?.toInt()
                    val totalPacketSendDelay = (primaryEntry["totalPacketSendDelay"] as? Double)
                        ?: 0.0
                    val packetsSent = (primaryEntry["packetsSent"] as? Long) ?: 0
                    // Each duration is read from the qualityLimitationDurations map by reason
                    // name. A missing map or key gives null for that reason.
                    val qualityLimitationReason = QualityLimitationReasons(
                        primaryEntry["qualityLimitationReason"] as? String,
                        (primaryEntry["qualityLimitationDurations"] as? HashMap<String, Double>)?.get(
                            "bandwidth"
                        ),
                        (primaryEntry["qualityLimitationDurations"] as? HashMap<String, Double>)?.get(
                            "cpu"
                        ),
                        (primaryEntry["qualityLimitationDurations"] as? HashMap<String, Double>)?.get(
                            "none"
                        ),
                        (primaryEntry["qualityLimitationDurations"] as? HashMap<String, Double>)?.get(
                            "other"
                        ),
                    )
                    // Read as Number so that either an integer or a floating value fits; it is
                    // truncated to Int when passed on.
                    val fps = primaryEntry["framesPerSecond"] as? Number

                    // A snapshot of the field for this entry. Later candidate-pair entries in this
                    // same pass do not change what this sample gets.
                    val availableOutgoingBitrate = availableOutgoingBitrate

                    // The sampler is created on the first sighting of this SSRC. Its window, track
                    // identifier and rid are fixed at that moment, and later config changes do not
                    // affect it.
                    val videoPublishSampler =
                        localPublisherVideoSamplerMap.getOrPut(videoSSRC) {
                            PublishVideoStatsSampler(
                                publishStatsMaxSampleWindowSize.toDouble(),
                                extraData?.members?.get("trackIdentifier") as String,
                                primaryEntry["rid"] as String?,
                                (primaryEntry["ssrc"] as Long?).toString()
                            )
                        }

                    // Bitrate is worked out from the cumulative bytesSent and the track entry's
                    // microsecond timestamp. The rid is passed along, so simulcast layers of one
                    // track are handled separately.
                    videoPublishSampler.add(
                        videoWidth = videoWidth,
                        videoHeight = videoHeight,
                        qualityLimitationReasons = qualityLimitationReason,
                        availableOutgoingBitrate = availableOutgoingBitrate,
                        framesPerSecond = fps?.toInt() ?: 0,
                        packetsSentDelay = totalPacketSendDelay,
                        packetsSent = packetsSent,
                        timestamp = publishLastTimeStamp,
                        videoSSRC = videoSSRC,
                        bitRate = (if (extraData != null) toBitrate(
                            extraData,
                            primaryEntry["bytesSent"] as BigInteger?,
                            rid = primaryEntry["rid"] as String?
                        ) else 0.0)
                    )

                }

                // audio
                if (entry.value.members.get("kind")
                        .toString() == "audio" && (extraData?.members?.get("trackIdentifier") is String)
                ) {
                    var rtcStats = entry
                    var primaryEntry = rtcStats.value.members
                    var timeStamp = rtcStats.value.timestampUs;
                    var extraData = getTrackExtraEntry(entry, allPublishStats)
                    var selectedCandidatePair = getSelectedCandidateInfo(allPublishStats)

                    var availableOutgoingBitrate = availableOutgoingBitrate

                    // The audio sampler is created once and never replaced, so it keeps the track
                    // identifier and SSRC of the first audio outbound-rtp entry it sees.
                    if (localPublisherAudioSampler == null) {
                        localPublisherAudioSampler = PublishAudioStatsSampler(
                            publishStatsMaxSampleWindowSize.toDouble(),
                            extraData?.members?.get("trackIdentifier") as String,
                            (primaryEntry["ssrc"] as Long?).toString()
                        )
                    }


                    // Audio bitrate uses the default empty rid.
                    localPublisherAudioSampler?.add(
                        availableOutgoingBitrate = availableOutgoingBitrate,
                        bitrate = (if (extraData != null) toBitrate(
                            extraData,
                            primaryEntry["bytesSent"] as BigInteger?
                        ) else 0.0)
                    )
                }
            }

            // A remote-inbound-rtp entry is the receiver's report on our outgoing stream. It adds
            // jitter, packet loss and RTT to the sampler for the matching send stream.
            if (entry.value.type == "remote-inbound-rtp") {

                // send Receiver jitter, rtt, packet lost
                val primaryEntry = entry.value.members

                val extraData = getTrackExtraEntry(entry, allPublishStats)
                // video
                if (entry.value.members.get("kind")
                        .toString() == "video" && (primaryEntry["ssrc"] as Long?) != null
                ) {
                    // Each field falls back to zero when it is missing or of a different type.
                    // packetsLost must be an Int to be taken.
                    val receiverRTT = (primaryEntry["roundTripTime"] as? Double) ?: 0.0
                    val receiverJitter = (primaryEntry["jitter"] as? Double) ?: 0.0
                    val receiverPacketCount = (primaryEntry["packetsLost"] as? Int) ?: 0
                    val videoSSRC = (primaryEntry["ssrc"] as? Long).toString()

                    // This only looks the sampler up and never creates one. A report that arrives
                    // before its outbound-rtp SSRC has been seen is dropped.
                    var videoSampler =
                        localPublisherVideoSamplerMap.get(videoSSRC)

                    videoSampler?.add(
                        jitter = receiverJitter,
                        packetsLost = receiverPacketCount,
                        rtt = receiverRTT
                    )
                } //audio
                else if (entry.value.members.get("kind").toString() == "audio") {
                    val receiverRTT = (primaryEntry["roundTripTime"] as? Double) ?: 0.0
                    val receiverJitter = (primaryEntry["jitter"] as? Double) ?: 0.0
                    val receiverPacketCount = (primaryEntry["packetsLost"] as? Int) ?: 0

                    var audioSampler = localPublisherAudioSampler

                    (audioSampler)?.add(
                        jitter = receiverJitter,
                        packetsLost = receiverPacketCount,
                        rtt = receiverRTT
                    )
                }
            }
        }

        // Runs after every entry is read, so all samplers decide on sampling against the same
        // timestamp.
        localPublisherAudioSampler?.shouldSample(publishLastTimeStamp)
        localPublisherVideoSamplerMap.forEach { (key, localVideoSampler) ->
            localVideoSampler.shouldSample(publishLastTimeStamp)
        }
    }

    /**
     * Reads selectedCandidatePairId from the stats entry with the fixed id "RTCTransport_0_1" and
     * returns the entry that this id points to. It returns null when the map, that transport entry
     * or the id is missing.
     */
    private fun getSelectedCandidateInfo(stats: Map<String?, RTCStats>?): RTCStats? {
        val selectedCandidatePairId =
            stats?.get("RTCTransport_0_1")
                ?.members?.get("selectedCandidatePairId")
                ?: return null

        return stats[selectedCandidatePairId]
    }

    /**
     * Follows the entry's trackId member to the stats object it names. It gives null when the
     * member is missing or no entry has that id.
     */
    private fun getTrackExtraEntry(
        entry: Map.Entry<String?, RTCStats>,
        allPublishStats: Map<String?, RTCStats>
    ): RTCStats? {
        val trackId = entry.value.members.get("trackId")
        return allPublishStats[trackId]
    }

    /**
     * Hands the track identifier, the track entry's timestamp in microseconds, the byte counter
     * and the rid to the shared BitrateCalculator. A null result becomes 0.0, and a null rid
     * becomes an empty string.
     */
    private fun toBitrate(
        stats: RTCStats,
        bytesTransported: BigInteger?,
        rid: String? = ""
    ): Double {
        val trackIdentifier = stats.members?.get("trackIdentifier") as String?
        val remoteTimeStamp = stats.timestampUs

        return bitrateCalculator.getBitrateFromTrackUpdatePrev(
            trackIdentifier = trackIdentifier,
            timeStampInUs = remoteTimeStamp,
            bytesTransported,
            rid = rid ?: ""
        ) ?: 0.0
    }


    /**
     * The flags are always overwritten. A null Stats object or field keeps the current value, and
     * a zero keeps it too. Other values are seconds as Float, truncated to whole seconds and
     * turned into milliseconds, so 2.5 gives 2 000.
     */
    fun setConfig(
        isPublishStatsEnabled: Boolean,
        publishStats: Stats?,
        isSubscriberStatsEnabled: Boolean,
        subscriberStats: Stats?
    ) {
        this.isPublishStatsEnabled = isPublishStatsEnabled
        publishStats?.maxSampleWindowSize?.let { sampleWindowSize ->
            if (sampleWindowSize != 0.0f) this.publishStatsMaxSampleWindowSize =
                sampleWindowSize.toInt() * 1000
        }

        publishStats?.maxSamplePushInterval?.let { samplePushInterval ->
            if (samplePushInterval != 0.0f) this.publishStatsMaxSamplePushInterval =
                samplePushInterval.toInt() * 1000
        }

        this.isSubscribeStatsEnabled = isSubscriberStatsEnabled
        subscriberStats?.maxSampleWindowSize?.let { sampleSubscribeWindowSize ->
            if (sampleSubscribeWindowSize != 0.0f) this.subscribeStatsMaxSampleWindowSize =
                sampleSubscribeWindowSize.toInt() * 1000
        }
        subscriberStats?.maxSamplePushInterval?.let { samplePushInterval ->
            if (samplePushInterval != 0.0f) this.subscribeStatsMaxSamplePushInterval =
                samplePushInterval.toInt() * 1000
        }

        // Clears the bitrate carried over from earlier calls, so new samples do not use a value
        // from before this config.
        availableOutgoingBitrate = 0.0
    }

    /**
     * Processes one stats report from the receiving connection. Audio and video inbound-rtp
     * entries, and video track entries, feed samplers keyed by the remote track identifier.
     * Entries whose track identifier cannot be found are skipped.
     */
    fun collectSubscribeStats(allSubscriberStats: Map<String?, RTCStats>) {
        if (!isSubscribeStatsEnabled) {
            return
        }

        // One timestamp covers the whole pass. It is handed to shouldSample at the end.
        subscribeLastTimeStamp = System.currentTimeMillis().toDouble()
        // As in the publish collector, this push check runs before the report is read and covers
        // both sides.
        shouldPublishStats()

        allSubscriberStats.forEach { entry ->
            if (entry.value.type == "inbound-rtp") {

                // The name is misleading: this is the linked track stats entry, and its
                // trackIdentifier member is read next.
                val trackIdentifier = getTrackExtraEntry(
                    entry, allSubscriberStats
                )

                val primaryEntry = entry.value.members
                val trackID = trackIdentifier?.members?.get("trackIdentifier") as? String
                val ssrc = primaryEntry["ssrc"] as Long?

                // audio handling
                if (entry.value.members.get("kind")
                        .toString() == "audio" && trackID != null
                ) {

                    // receivedJitter is computed but not passed on: the subscribe audio sample has
                    // no jitter field.
                    val receivedJitter = (primaryEntry["jitter"] as? Double).toString()
                    // trackID is not null in this branch, which can only happen when the linked
                    // entry exists, so the non-null assertion holds.
                    val receivedBitrate = toBitrate(
                        trackIdentifier!!,
                        bytesTransported = primaryEntry["bytesReceived"] as BigInteger?
                    )
                    val receivedPktCount = (primaryEntry["packetsReceived"] as? Long).toString()
                    val receivedPktLost = (primaryEntry["packetsLost"] as? Int).toString()
                    val audioLevel = (primaryEntry["audioLevel"] as? Double) ?: 0.0
                    // Counts only concealed samples that were not silent. For example, 500
                    // concealed minus 200 silent concealed gives 300. Missing counters count as 0.
                    val audioConcealedSamples =
                        (primaryEntry["concealedSamples"] as? BigInteger ?: 0).toLong() - (primaryEntry["silentConcealedSamples"] as? BigInteger ?: 0).toLong()
                    // The elvis fallback to 0 makes these values Number rather than BigInteger.
                    val totalSamplesReceived = primaryEntry["totalSamplesReceived"] as? BigInteger ?: 0
                    val concealmentEvents = primaryEntry["concealmentEvents"] as? BigInteger ?: 0
                    val fecPacketsDiscarded = primaryEntry["fecPacketsDiscarded"] as? BigInteger ?: 0
                    val fecPacketsReceived = primaryEntry["fecPacketsReceived"] as? BigInteger ?: 0
                    val totalSamplesDuration = (primaryEntry["totalSamplesDuration"] as? Double) ?: 0.0
                    val jitterBufferEmittedCount = (primaryEntry["jitterBufferEmittedCount"] as? BigInteger ?: 0)
                    val jitterBufferDelay = (primaryEntry["jitterBufferDelay"] as? Double) ?: 0.0


                    // Created on the first sighting of the track. The SSRC string is fixed then,
                    // and is "null" when the entry had none.
                    val audioSampler = subscriberAudioSamplerMap.getOrPut(trackID) {
                        SubscribeAudioStatsSampler(
                            subscribeStatsMaxSampleWindowSize,
                            trackID, ssrc.toString()
                        )
                    }

                    audioSampler.add(
                        audioLevel = audioLevel.toDouble(),
                        audioConcealedSamples = audioConcealedSamples,
                        audioTotalSampleReceived = totalSamplesReceived,
                        audioConcealmentEvents = concealmentEvents,
                        fecPacketDiscarded = fecPacketsDiscarded,
                        fecPacketReceived = fecPacketsReceived,
                        totalSampleDuration = totalSamplesDuration.toFloat(),
                        totalPacketReceived = receivedPktCount.toLong(),
                        totalPacketLost = receivedPktLost.toLong(),
                        jitterBufferDelay = jitterBufferDelay,
                        jitterBufferEmittedCount = jitterBufferEmittedCount
                    )
                }

                // video handling
                if (entry.value.members.get("kind")
                        .toString() == "video" && trackID != null
                ) {

                    // data from inbound-rtp
                    val framesReceived = primaryEntry["framesReceived"] as? Int ?: 0
                    val framesDropped = primaryEntry["framesDropped"] as? Long ?: 0
                    val framesDecoded = primaryEntry["framesDecoded"] as? Long ?: 0
                    val pliCount = primaryEntry["pliCount"] as? Long ?: 0
                    val nackCount = primaryEntry["nackCount"] as? Long ?: 0
                    val frameWidth = primaryEntry["frameWidth"] as? Long ?: 0
                    val frameHeight = primaryEntry["frameHeight"] as? Long ?: 0
                    val jitterBufferEmittedCount = primaryEntry["jitterBufferEmittedCount"] as? BigInteger ?: 0
                    val jitterBufferDelay = (primaryEntry["jitterBufferDelay"] as? Double) ?: 0.0
                    val estimatedPlayoutTimestamp = (primaryEntry["estimatedPlayoutTimestamp"] as? Double) ?: 0.0

                    // The same sampler may already exist, made by a track entry earlier in the
                    // map. In that case it keeps the empty SSRC it was created with.
                    val videoSampler = subscriberVideoSamplerMap.getOrPut(trackID) {
                        SubscribeVideoStatsSampler(
                            subscribeStatsMaxSampleWindowSize,
                            trackID, ssrc.toString()
                        )
                    }

                    // The first add records the frame, request and jitter buffer counters from
                    // this inbound-rtp entry.
                    videoSampler.add(
                        framesReceived = framesReceived,
                        framesDropped = framesDropped,
                        framesDecoded = framesDecoded,
                        pliCount = pliCount,
                        nackCount = nackCount,
                        frameWidth = frameWidth,
                        frameHeight = frameHeight,
                        jitterBufferEmittedCount = jitterBufferEmittedCount,
                        jitterBufferDelay = jitterBufferDelay
                    )

                    // The second add gives playout data. It passes the peer looked up for this
                    // track, and a callback that finds the matching audio inbound-rtp entry in
                    // this same report, so the sampler can compare audio and video.
                    videoSampler.add(estimatedPlayoutTimestamp, getPeerFromVideoTrackID(trackID), getCorrespondingAudioStats = {
                        audioTrackID ->
                        getCorrespondingAudioStats(
                            audioTrackID,
                            allSubscriberStats
                        )
                    })
                }
            }

            // handle video stall
            if (entry.value.type == "track") {
                // Track entries carry pause and freeze totals for remote video. They are matched
                // to samplers by trackIdentifier, read directly from the entry.
                val trackID = entry.value.members["trackIdentifier"] as? String

                if (entry.value.members.get("kind")
                        .toString() == "video" && trackID != null
                ) {
                    val primaryEntry = entry.value.members

                    val pauseCount = primaryEntry["pauseCount"] as? Long ?: 0
                    val freezeCount = primaryEntry["freezeCount"] as? Long ?: 0
                    val totalPausesDuration = (primaryEntry["totalPausesDuration"] as? Double) ?: 0.0
                    val totalFreezesDuration =
                        (primaryEntry["totalFreezesDuration"] as? Double) ?: 0.0


                    // When the track entry is visited before its inbound-rtp entry, the sampler is
                    // created here with an empty SSRC. getOrPut then keeps it as it is.
                    val videoSampler = subscriberVideoSamplerMap.getOrPut(trackID) {
                        SubscribeVideoStatsSampler(
                            subscribeStatsMaxSampleWindowSize,
                            trackID, ""
                        )
                    }

                    videoSampler.add(
                        pauseCount = pauseCount,
                        freezeCount = freezeCount,
                        totalPausesDuration = totalPausesDuration,
                        totalFreezesDuration = totalFreezesDuration,
                    )
                }
            }
        }

        // Sampling is decided only after all entries have updated their samplers for this pass.
        subscriberAudioSamplerMap.forEach { (key, audioSampler) ->
            audioSampler.shouldSample(subscribeLastTimeStamp)
        }

        subscriberVideoSamplerMap.forEach { (key, videoSampler) ->
            videoSampler.shouldSample(subscribeLastTimeStamp)
        }
    }

    /**
     * Returns the first audio inbound-rtp entry whose own trackIdentifier member equals the one
     * given, or null when there is none. Here the identifier is read from the entry itself, not
     * through its trackId link.
     */
    private fun getCorrespondingAudioStats(
        audioTrackID: String,
        allSubscriberStats: Map<String?, RTCStats>
    ): RTCStats? {
        for (entry in allSubscriberStats) {
            val currentTrackId = entry.value.members["trackIdentifier"] as? String
            if (entry.value.type == "inbound-rtp" && entry.value.members.get("kind")
                    .toString() == "audio" && audioTrackID == currentTrackId
            ) {
                return entry.value
            }
        }
        return null
    }
}
