// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import java.math.BigInteger

class RTCStats internal constructor(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>) {
    override fun toString(): String = "{ timestampUs: $timestampUs, type: $type, id: $id, members: $members }"
}

class RTCStatsReport internal constructor(val timestampUs: Double, val statsMap: Map<String, RTCStats>) {
    override fun toString(): String = "{ timestampUs: $timestampUs, stats: ${statsMap.values} }"
}

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

private const val TRANSPORT_ID = "RTCTransport_0_1"
private const val CANDIDATE_PAIR_ID = "RTCIceCandidatePair_1"

/**
 * A report from the counters the stand-in keeps: for each track, the time it has been enabled
 * since it joined the connection, at 50 packets / 4000 bytes a second for audio and 100 packets /
 * 100000 bytes a second for video. outbound-rtp per sending track and inbound-rtp per remote track
 * (each with a "track" entry named by its trackId; packetsLost is the loss the remote description
 * asked for, see [RtpReceiver.lost]), one candidate-pair and one transport entry
 * with the totals. Bytes are BigInteger; packets are Long on rtp entries, BigInteger on the pair
 * and transport.
 */
internal fun statsReport(transceivers: List<RtpTransceiver>): RTCStatsReport {
    val timestampUs = System.currentTimeMillis() * 1000.0
    val stats = LinkedHashMap<String, RTCStats>()
    var bytesSent = 0L
    var packetsSent = 0L
    var bytesReceived = 0L
    var packetsReceived = 0L
    fun add(type: String, id: String, members: Map<String, Any>) {
        stats[id] = RTCStats(timestampUs, type, id, members)
    }
    fun kindName(track: MediaStreamTrack) = track.kind().replaceFirstChar { it.uppercase() }

    for (transceiver in transceivers) {
        val sent = transceiver.sender.track()
        if (sent != null) {
            val (bytes, packets) = counters(sent, sent.enabledMillis() - transceiver.sender.enabledMillisAtStart)
            bytesSent += bytes
            packetsSent += packets
            val ssrc = transceiver.sender.ssrc
            val trackStatsId = "RTCMediaStreamTrack_sender_$ssrc"
            add("track", trackStatsId, mapOf("trackIdentifier" to sent.id(), "kind" to sent.kind()))
            val members = mutableMapOf<String, Any>(
                "ssrc" to ssrc, "kind" to sent.kind(), "trackId" to trackStatsId, "transportId" to TRANSPORT_ID,
                "bytesSent" to BigInteger.valueOf(bytes), "packetsSent" to packets,
            )
            transceiver.mid?.let { members["mid"] = it }
            val source = (sent as? VideoTrack)?.source
            if (source != null && source.frameWidth > 0) {
                members["frameWidth"] = source.frameWidth.toLong()
                members["frameHeight"] = source.frameHeight.toLong()
            }
            add("outbound-rtp", "RTCOutboundRTP${kindName(sent)}Stream_$ssrc", members)
        }
        val received = transceiver.receiver.track()
        if (received != null) {
            val (bytes, packets) = counters(received, received.enabledMillis())
            bytesReceived += bytes
            packetsReceived += packets
            val ssrc = transceiver.receiver.ssrc
            val trackStatsId = "RTCMediaStreamTrack_receiver_$ssrc"
            add("track", trackStatsId, mapOf("trackIdentifier" to received.id(), "kind" to received.kind()))
            val members = mutableMapOf<String, Any>(
                "ssrc" to ssrc, "kind" to received.kind(), "trackId" to trackStatsId, "trackIdentifier" to received.id(),
                "transportId" to TRANSPORT_ID, "bytesReceived" to BigInteger.valueOf(bytes), "packetsReceived" to packets,
                "packetsLost" to transceiver.receiver.lost(packets).toInt(), "jitter" to 0.0,
            )
            transceiver.mid?.let { members["mid"] = it }
            add("inbound-rtp", "RTCInboundRTP${kindName(received)}Stream_$ssrc", members)
        }
    }
    add(
        "candidate-pair", CANDIDATE_PAIR_ID,
        mapOf(
            "transportId" to TRANSPORT_ID, "state" to "succeeded", "nominated" to true,
            "bytesSent" to BigInteger.valueOf(bytesSent), "bytesReceived" to BigInteger.valueOf(bytesReceived),
            "packetsSent" to BigInteger.valueOf(packetsSent), "packetsReceived" to BigInteger.valueOf(packetsReceived),
            "currentRoundTripTime" to 0.01, "availableOutgoingBitrate" to 5_000_000.0, "availableIncomingBitrate" to 5_000_000.0,
        ),
    )
    add(
        "transport", TRANSPORT_ID,
        mapOf(
            "selectedCandidatePairId" to CANDIDATE_PAIR_ID,
            "bytesSent" to BigInteger.valueOf(bytesSent), "bytesReceived" to BigInteger.valueOf(bytesReceived),
            "packetsSent" to BigInteger.valueOf(packetsSent), "packetsReceived" to BigInteger.valueOf(packetsReceived),
        ),
    )
    return RTCStatsReport(timestampUs, stats)
}

/** Bytes and packets for [enabledMillis] of sending or receiving. */
internal fun counters(track: MediaStreamTrack, enabledMillis: Long): Pair<Long, Long> =
    if (track.kind() == "audio") enabledMillis * 4 to enabledMillis / 20 else enabledMillis * 100 to enabledMillis / 10
