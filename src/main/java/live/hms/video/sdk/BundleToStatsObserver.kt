/*
 * Converts one StatsBundle of WebRTC stats into callbacks on an HMSStatsObserver. Each local or
 * remote audio or video entry gets its own per-track callback right away and also adds to audio or
 * video totals for sending and receiving. Connection entries only supply round-trip times. After
 * the loop, the totals are combined into one audio, one video and one overall report, delivered in
 * a single onRTCStats call. Callers pass lambdas that resolve tracks and peers by id, and the
 * converter passes their results on unchanged, null included.
 */
package live.hms.video.sdk

import live.hms.video.connection.degredation.Audio
import live.hms.video.connection.degredation.ConnectionInfo
import live.hms.video.connection.degredation.Peer
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.Track
import live.hms.video.connection.degredation.Video
import live.hms.video.connection.degredation.WebrtcStats
import live.hms.video.connection.stats.BitrateCalculator
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.media.settings.HMSVideoResolution
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSPeer

internal class BundleToStatsObserver {

    /**
     * One calculator per converter, used by every track type and every bundle, so any state it
     * keeps is shared across calls.
     */
    private val bitrateCalculator = BitrateCalculator()

    /**
     * Callbacks run in place, in the bundle's iteration order, and every per-track callback comes
     * before the onRTCStats call.
     */
    fun convertBundleToStatsObserverEvents(
        bundle: StatsBundle,
        hmsStatsObserver: HMSStatsObserver,
        getTrackForId: (trackId: String) -> HMSTrack?,
        getRemotePeerForTrackId: (trackId: String) -> HMSPeer?,
        getLocalPeer: () -> HMSLocalPeer?,
    ) {
        // Fresh accumulators on each call, so the report covers only this bundle.
        val audioPubConnection = PublishConnection()
        val videoPubConnection = PublishConnection()
        val audioSubConnection = SubscribeConnection()
        val videoSubConnection = SubscribeConnection()
        // Stays 0.0 when this bundle has no publish connection entry, so the report then averages
        // in a zero.
        var publishRoundTripTime = 0.0
        var subscribeRoundTripTime = 0.0

        // Each entry is handled by its stats type; the RTC report below is built once all entries
        // are in, so the observer gets one onRTCStats per bundle, with totals covering all of it.
        bundle.allStats.forEach { (id, stats: WebrtcStats) ->
            when (stats) {
                is Peer -> {
                    // not required for stats
                }

                is Track.LocalTrack.LocalVideo -> {

                    val bitrate = bitrateCalculator.getBitrateFromTrackUpdatePrev(stats)
                    // A missing byte count becomes 0 so the sums stay defined, and this track's
                    // stats also report 0, not null.
                    val bytesTransported = stats.bytesTransported?.toLong() ?: 0L
                    val rtt = stats.roundTripTime
                    // getTrackForId and getLocalPeer may return null, and the observer receives
                    // that as is.
                    hmsStatsObserver.onLocalVideoStats(
                        HMSLocalVideoStats(
                            rtt?.toDouble(),
                            bytesTransported,
                            bitrate,
                            stats.resolution,
                            stats.frameRate?.toDouble()
                        ),
                        getTrackForId(id),
                        getLocalPeer()
                    )
                    // Inside also, the unqualified names still resolve to the apply receiver, so
                    // these adds go to the video publish totals; the observer passed as it is not
                    // touched.
                    videoPubConnection.apply {
                        // todo getOutgoingBitrate if null
                        hmsStatsObserver.also {
                            availableOutgoingBitrates.add(bitrate)
                            this.bytesSent += bytesTransported
                            packetsSent += stats.packetsSent ?: 0
                        }
                    }
                }
                is Track.LocalTrack.LocalAudio -> {
                    val bitrate = bitrateCalculator.getBitrateFromTrackUpdatePrev(stats)
                    val bytesTransported = stats.bytesTransported?.toLong() ?: 0L
                    val rtt = stats.roundTripTime
                    // Unlike video, the per-track audio stats keep the raw nullable byte count,
                    // while the totals use the zero default.
                    hmsStatsObserver.onLocalAudioStats(
                        HMSLocalAudioStats(
                            rtt?.toDouble(),
                            stats.bytesTransported?.toLong(),
                            bitrate
                        ),
                        getTrackForId(id),
                        getLocalPeer()
                    )
                    // Same accumulation as video, but into the audio publish totals.
                    audioPubConnection.apply {
                        // todo getOutgoingBitrate if null
                        hmsStatsObserver.also {
                            availableOutgoingBitrates.add(bitrate)
                            this.bytesSent += bytesTransported
                            packetsSent += stats.packetsSent ?: 0
                        }
                    }
                }
                is Audio -> {

                    // Remote audio: the peer is resolved from the track id through
                    // getRemotePeerForTrackId, not getLocalPeer.
                    val bitrate = bitrateCalculator.getBitrateFromTrackUpdatePrev(stats)
                    val bytesTransported = stats.bytesTransported?.toLong() ?: 0L

                    val hmsRemoteAudioStats = HMSRemoteAudioStats(
                        stats.jitter,
                        bytesTransported,
                        bitrate,
                        stats.packetsReceived,
                        stats.packetsLost
                    )

                    hmsStatsObserver.onRemoteAudioStats(
                        hmsRemoteAudioStats,
                        getTrackForId(id),
                        getRemotePeerForTrackId(id)
                    )

                    // Received bytes, bitrate and packets go to the audio subscribe totals used
                    // for incoming fields.
                    audioSubConnection.apply {
                        this.bytesReceived += bytesTransported
                        availableIncomingBitrates.add(bitrate)
                        packetsReceived += stats.packetsReceived ?: 0
                    }
                }
                is Video -> {
                    val bitrate =
                        bitrateCalculator.getBitrateFromTrackUpdatePrev(stats)
                    val bytesTransported = stats.bytesTransported?.toLong() ?: 0L
                    // resolution is only known when both dimensions are reported
                    val frameWidth = stats.frameWidth
                    val frameHeight = stats.frameHeight
                    // For example, width 640 and height 360 give HMSVideoResolution(640, 360); a
                    // width with no height gives null.
                    val resolution = if (frameWidth != null && frameHeight != null)
                        HMSVideoResolution(frameWidth.toInt(), frameHeight.toInt())
                    else null
                    val hmsRemoteVideoStats = HMSRemoteVideoStats(
                        stats.jitter,
                        bytesTransported,
                        bitrate,
                        stats.packetsReceived,
                        stats.packetsLost,
                        resolution,
                        stats.framesPerSecond
                    )

                    hmsStatsObserver.onRemoteVideoStats(
                        hmsRemoteVideoStats,
                        getTrackForId(id),
                        getRemotePeerForTrackId(id)
                    )

                    videoSubConnection.apply {
                        this.bytesReceived += bytesTransported
                        availableIncomingBitrates.add(bitrate)
                        packetsReceived += stats.packetsReceived ?: 0
                    }
                }
                is ConnectionInfo.PublishConnection -> {
                    // If a bundle holds several publish connection entries, the last one iterated
                    // wins.
                    publishRoundTripTime = stats.currentRoundTripTime ?: 0.0
                }

                is ConnectionInfo.SubscribeConnection -> {
                    subscribeRoundTripTime = stats.currentRoundTripTime ?: 0.0
                }

                else -> {
                    // assert only throws when JVM assertions are enabled; otherwise entries of any
                    // other type are skipped.
                    assert(false) { "Should not have reached here" }
                }
            }
        }
        // packetsLost is fixed at 0. The round-trip time is the mean of both sides, e.g. 0.08 and
        // 0.12 give 0.10. If no video was sent, averaging the empty bitrate collection gives NaN.
        val allVideoHMSRTCStatsReport = HMSRTCStats(
            packetsLost = 0,
            bytesSent = videoPubConnection.bytesSent,
            bytesReceived = videoSubConnection.bytesReceived,
            packetsReceived = videoSubConnection.packetsReceived,
            roundTripTimeInSeconds = (subscribeRoundTripTime + publishRoundTripTime) / 2,
            availableOutgoingBitrate = videoPubConnection.availableOutgoingBitrates.average(),
            availableIncomingBitrate = videoSubConnection.availableIncomingBitrates.average()
        )

        // Same shape as the video report, built from the audio accumulators, with the same shared
        // round-trip time.
        val allAudioHMSRTCStatsReport = HMSRTCStats(
            packetsLost = 0,
            bytesSent = audioPubConnection.bytesSent,
            bytesReceived = audioSubConnection.bytesReceived,
            packetsReceived = audioSubConnection.packetsReceived,
            roundTripTimeInSeconds = (subscribeRoundTripTime + publishRoundTripTime) / 2,
            availableOutgoingBitrate = audioPubConnection.availableOutgoingBitrates.average(),
            availableIncomingBitrate = audioSubConnection.availableIncomingBitrates.average()
        )

        // Counts are summed, but bitrates are averaged over the merged lists, so each track weighs
        // the same. For example, audio [32] and video [500, 300] give 277.33, not the mean of the
        // two means (216).
        val totalHMSRtcStats = HMSRTCStats(
            packetsLost = allAudioHMSRTCStatsReport.packetsLost + allVideoHMSRTCStatsReport.packetsLost,
            bytesSent = allAudioHMSRTCStatsReport.bytesSent + allVideoHMSRTCStatsReport.bytesSent,
            bytesReceived = allAudioHMSRTCStatsReport.bytesReceived + allVideoHMSRTCStatsReport.bytesReceived,
            packetsReceived = allAudioHMSRTCStatsReport.packetsReceived + allVideoHMSRTCStatsReport.packetsReceived,
            roundTripTimeInSeconds = (subscribeRoundTripTime + publishRoundTripTime) / 2,
            availableOutgoingBitrate = (audioPubConnection.availableOutgoingBitrates + videoPubConnection.availableOutgoingBitrates).average(),
            availableIncomingBitrate = (audioSubConnection.availableIncomingBitrates + videoSubConnection.availableIncomingBitrates).average(),
        )
        val hmsRtcStatsReport = HMSRTCStatsReport(
            total = totalHMSRtcStats,
            audio = allAudioHMSRTCStatsReport,
            video = allVideoHMSRTCStatsReport
        )
        // Sent exactly once per call, after all per-track callbacks.
        hmsStatsObserver.onRTCStats(
            hmsRtcStatsReport
        )
    }
}
