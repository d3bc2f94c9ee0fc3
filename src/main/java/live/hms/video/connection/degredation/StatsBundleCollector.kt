package live.hms.video.connection.degredation

import java.io.Closeable
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import live.hms.video.transport.ITransport
import live.hms.video.utils.HMSCoroutineScope
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

/**
 * While started, reads the stats of the transport's publish and subscribe connections once a
 * second into a [StatsBundle] on [flow]: each local track from its outbound-rtp entry and each
 * remote track from its inbound-rtp entry, keyed by track id, then the two connections and the
 * local peer from the candidate pair. The loss and packet totals are those of the remote tracks.
 */
internal class StatsBundleCollector(
    private val flow: MutableSharedFlow<StatsBundle>,
    private val transport: ITransport,
) : Closeable {

    private var job: Job? = null

    fun start() {
        // A second start replaces the running loop instead of adding one beside it.
        job?.cancel()
        job = HMSCoroutineScope.launch {
            while (true) {
                // The first bundle comes one second after start. The loop ends only when the job
                // is cancelled.
                delay(1000)
                flow.emit(bundle(transport.getPublishPacketStats(), transport.getSubscribePacketStats()))
            }
        }
    }

    /** Stops the reading; the last bundle of this session is dropped too. */
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun close() {
        job?.cancel()
        // Without the reset, a collector arriving after close would still get the old bundle.
        flow.resetReplayCache()
    }

    private fun bundle(publish: RTCStatsReport?, subscribe: RTCStatsReport?): StatsBundle {
        // Keeps insertion order: local tracks, publish connection, local peer, remote tracks,
        // subscribe connection.
        val allStats = LinkedHashMap<String, WebrtcStats>()
        publish?.let { report ->
            val pair = report.first("candidate-pair")
            report.each("outbound-rtp") { rtp, track, id ->
                allStats[id] = if (rtp.members["kind"] == "audio") Track.LocalTrack.LocalAudio.from(rtp.members, track, pair, report.timestampUs)
                else Track.LocalTrack.LocalVideo.from(rtp.members, track, pair, report.timestampUs)
            }
            // Without a candidate pair there is no publish connection entry and no local peer
            // entry.
            pair?.let { allStats[ConnectionInfo.PublishConnection.PUBLISH_CONNECTION] = ConnectionInfo.PublishConnection.from(it) }
            val transportInfo = report.first("transport")
            if (pair != null && transportInfo != null) allStats[Peer.LOCAL_PEER] = Peer.from(transportInfo, pair)
        }
        subscribe?.let { report ->
            report.each("inbound-rtp") { rtp, track, id ->
                allStats[id] = if (rtp.members["kind"] == "audio") Audio.from(rtp.members, track, report.timestampUs)
                else Video.from(rtp.members, track, report.timestampUs)
            }
            report.first("candidate-pair")?.let { allStats[ConnectionInfo.SubscribeConnection.SUBSCRIBE_CONNECTION] = ConnectionInfo.SubscribeConnection.from(it) }
        }
        // Only remote tracks count, so local track loss never adds to packetLoss.
        val remote = allStats.values.filterIsInstance<RemoteTrack>()
        // E.g. two remote tracks with 3 and 5 packets lost and 100 and 200 received give a loss of
        // 8 and 300 packets in total. Null counts are taken as 0.
        return StatsBundle(
            packetLoss = remote.sumOf { (it.packetsLost ?: 0).toLong() },
            allStats = allStats,
            totalPackets = remote.sumOf { it.packetsReceived ?: 0L },
        )
    }

    /**
     * The first match in map order; any further entries of that type are ignored.
     */
    private fun RTCStatsReport.first(type: String): RTCStats? = statsMap.values.firstOrNull { it.type == type }

    /** Each rtp entry of [type] with its "track" entry and the id of its track. */
    private fun RTCStatsReport.each(type: String, block: (RTCStats, RTCStats?, String) -> Unit) {
        statsMap.values.filter { it.type == type }.forEach { rtp ->
            val track = statsMap[rtp.members["trackId"]]
            // An rtp entry with no track entry, or with no trackIdentifier, is skipped.
            val id = track?.members?.get("trackIdentifier") as String? ?: return@forEach
            block(rtp, track, id)
        }
    }
}
