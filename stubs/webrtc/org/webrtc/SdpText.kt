// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

/**
 * The SDP the stand-in writes and reads. One m-section per transceiver (and one `m=application`
 * section once a data channel exists), each with `a=mid`, a direction and, for a sending track,
 * one `a=msid:<stream> <track>` line. Reading, it takes each audio/video section's msid lines
 * (unless the section is recvonly or inactive), an `a=x-datachannel:<ws-url>` line anywhere and an
 * `a=x-packet-loss:<percent>` line, the loss the service asks the stats to show.
 */
internal object SdpText {
    class Section(val kind: String, val mid: String, val direction: String, val msids: List<Pair<String, String>>)

    class Parsed(val sections: List<Section>, val dataChannelUrl: String?, val packetLoss: Int) {
        /** Track id to its section and stream ids, for the tracks the other end sends. */
        fun sentTracks(): Map<String, Pair<Section, List<String>>> {
            val tracks = LinkedHashMap<String, Pair<Section, MutableList<String>>>()
            for (section in sections) {
                if (section.kind != "audio" && section.kind != "video") continue
                if (section.direction == "recvonly" || section.direction == "inactive") continue
                for ((stream, track) in section.msids) {
                    tracks.getOrPut(track) { section to mutableListOf() }.second.add(stream)
                }
            }
            return tracks
        }
    }

    private const val DATA_CHANNEL_URL = "a=x-datachannel:"
    private const val PACKET_LOSS = "a=x-packet-loss:"

    fun header(sessionId: Long, version: Int, mids: List<String>): List<String> =
        listOf("v=0", "o=- $sessionId $version IN IP4 127.0.0.1", "s=-", "t=0 0") +
            (if (mids.isEmpty()) emptyList() else listOf("a=group:BUNDLE ${mids.joinToString(" ")}"))

    fun mediaSection(kind: String, mid: String, direction: String, msid: String?): List<String> {
        val codecs = if (kind == "audio") listOf("111 opus/48000/2") else listOf("96 VP8/90000", "97 VP9/90000", "98 H264/90000")
        return listOf(
            "m=$kind 9 UDP/TLS/RTP/SAVPF ${codecs.joinToString(" ") { it.substringBefore(' ') }}",
            "c=IN IP4 0.0.0.0",
            "a=mid:$mid",
            "a=$direction",
        ) + listOfNotNull(msid?.let { "a=msid:$it" }) + codecs.map { "a=rtpmap:$it" }
    }

    fun applicationSection(mid: String): List<String> =
        listOf("m=application 9 UDP/DTLS/SCTP webrtc-datachannel", "c=IN IP4 0.0.0.0", "a=mid:$mid", "a=sctp-port:5000")

    fun direction(sends: Boolean, receives: Boolean): String = when {
        sends && receives -> "sendrecv"
        sends -> "sendonly"
        receives -> "recvonly"
        else -> "inactive"
    }

    fun parse(description: String): Parsed {
        val sections = ArrayList<Section>()
        var dataChannelUrl: String? = null
        var packetLoss = 0
        var kind: String? = null
        var mid = ""
        var direction = "sendrecv"
        val msids = ArrayList<Pair<String, String>>()
        fun endSection() {
            kind?.let { sections.add(Section(it, mid, direction, msids.toList())) }
        }
        for (line in description.split(Regex("\r\n|\r|\n"))) {
            when {
                line.startsWith("m=") -> {
                    endSection()
                    kind = line.substring(2).substringBefore(' ')
                    mid = sections.size.toString()
                    direction = "sendrecv"
                    msids.clear()
                }
                line.startsWith("a=mid:") -> mid = line.substringAfter(':').trim()
                line in listOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive") -> direction = line.substring(2)
                line.startsWith("a=msid:") -> line.substringAfter(':').trim().split(" ").let {
                    if (it.size >= 2) msids.add(it[0] to it[1])
                }
                line.startsWith(DATA_CHANNEL_URL) -> dataChannelUrl = line.substring(DATA_CHANNEL_URL.length).trim()
                line.startsWith(PACKET_LOSS) -> packetLoss = line.substring(PACKET_LOSS.length).trim().toInt()
            }
        }
        endSection()
        return Parsed(sections, dataChannelUrl, packetLoss)
    }
}
