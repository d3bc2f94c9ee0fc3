// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
package live.hms.video.stubs.server

/**
 * SDP in the form the WebRTC stand-in (stubs/webrtc) writes and reads: one m-section per mid with
 * `a=mid`, a direction line and, for a sent track, `a=msid:<stream> <track>`; the API data channel
 * is named by `a=x-datachannel:<ws-url>`, and a loss to show in the stats by `a=x-packet-loss:<percent>`.
 * No media moves, so no more is needed.
 */
internal object Sdp {
    /** A media section of a subscribe offer; once closed it stays inactive and its mid unused. */
    class Media(val kind: String, val streamId: String, val trackId: String) {
        var open = true
    }

    private val DIRECTIONS = setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive")

    private fun header(version: Int, mids: List<String>) =
        arrayListOf("v=0", "o=- 1 $version IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE ${mids.joinToString(" ")}")

    /** The m-sections of [sdp], each as its lines. */
    private fun sections(sdp: String): List<List<String>> {
        val sections = ArrayList<MutableList<String>>()
        for (line in sdp.split(Regex("\r\n|\r|\n"))) {
            if (line.startsWith("m=")) sections += mutableListOf(line) else if (line.isNotEmpty()) sections.lastOrNull()?.add(line)
        }
        return sections
    }

    private fun sends(section: List<String>) = (section.firstOrNull { it in DIRECTIONS } ?: "a=sendrecv") in setOf("a=sendrecv", "a=sendonly")

    /** The ids of the tracks [sdp] sends: the msid lines of its sending sections. */
    fun sentTracks(sdp: String): Set<String> = sections(sdp).filter { sends(it) }
        .flatMap { section -> section.filter { it.startsWith("a=msid:") }.mapNotNull { it.substringAfter(':').trim().split(" ").getOrNull(1) } }
        .toSet()

    /** The answer to a publish offer: its sections mirrored, receiving what the client sends and sending nothing. */
    fun answer(offer: String): String {
        val sections = sections(offer)
        val mids = sections.mapIndexed { i, section -> section.firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':')?.trim() ?: "$i" }
        val lines = header(1, mids)
        for (section in sections) {
            lines += section.filter { it !in DIRECTIONS && !it.startsWith("a=msid:") }
            if (!section[0].startsWith("m=application")) lines += if (sends(section)) "a=recvonly" else "a=inactive"
        }
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    /** An offer of [media] on a subscribe connection, after the API data channel's section (mid 0). */
    fun subscribeOffer(version: Int, media: List<Media>, dataChannelUrl: String, packetLoss: Int): String {
        val lines = header(version, listOf("0") + media.indices.map { "${it + 1}" })
        if (packetLoss > 0) lines += "a=x-packet-loss:$packetLoss"
        lines += listOf("m=application 9 UDP/DTLS/SCTP webrtc-datachannel", "c=IN IP4 0.0.0.0", "a=mid:0", "a=sctp-port:5000", "a=x-datachannel:$dataChannelUrl")
        media.forEachIndexed { i, m ->
            val codecs = if (m.kind == "audio") listOf("111 opus/48000/2") else listOf("96 VP8/90000", "97 VP9/90000", "98 H264/90000")
            lines += "m=${m.kind} 9 UDP/TLS/RTP/SAVPF ${codecs.joinToString(" ") { it.substringBefore(' ') }}"
            lines += listOf("c=IN IP4 0.0.0.0", "a=mid:${i + 1}", if (m.open) "a=sendonly" else "a=inactive")
            if (m.open) lines += "a=msid:${m.streamId} ${m.trackId}"
            lines += codecs.map { "a=rtpmap:$it" }
        }
        return lines.joinToString("\r\n", postfix = "\r\n")
    }
}
