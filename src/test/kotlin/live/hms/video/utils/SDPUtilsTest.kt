/*
 * Builds one offer from four line lists (session, audio, video, data channel) joined with CRLF and
 * runs SDPUtils.mungePublishSDP on it with tracks from makeLocalTracks. The output is compared
 * line by line against those same lists, so any altered attribute line or reordered section fails
 * a test. payloads() reads the payload numbers back from an m-line for checks where order is not
 * asserted.
 */
package live.hms.video.utils

import live.hms.video.connection.makeLocalTracks
import live.hms.video.media.codec.HMSVideoCodec
import live.hms.video.media.settings.HMSVideoTrackSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.SessionDescription

/**
 * SDPUtils' rules on an offer as a browser-grade engine writes it: the m-line of each audio/video
 * section keeps only the payloads of the track's codec, everything else stays as it was, and an
 * audio/video section with no track of its kind is left out.
 */
@RunWith(RobolectricTestRunner::class)
class SDPUtilsTest {

    /**
     * Session-level lines, expected first and unchanged in every output, BUNDLE group included.
     */
    private val session = listOf(
        "v=0",
        "o=- 4611731400430051336 2 IN IP4 127.0.0.1",
        "s=-",
        "t=0 0",
        "a=group:BUNDLE 0 1 2",
        "a=msid-semantic: WMS stream-1",
    )
    /**
     * The m-line offers opus (111), red (63, carrying 111), G722, PCMU, PCMA, CN and two
     * telephone-event payloads. With an audio track, only 111 is expected to remain.
     */
    private val audio = listOf(
        "m=audio 9 UDP/TLS/RTP/SAVPF 111 63 9 0 8 13 110 126",
        "c=IN IP4 0.0.0.0",
        "a=rtcp:9 IN IP4 0.0.0.0",
        "a=ice-ufrag:Fq3r",
        "a=ice-pwd:5Kp1dU4sNqRvb0W8xYzA2cEf",
        "a=setup:actpass",
        "a=mid:0",
        "a=sendonly",
        "a=msid:stream-1 audio-1",
        "a=rtcp-mux",
        "a=rtpmap:111 opus/48000/2",
        "a=rtcp-fb:111 transport-cc",
        "a=fmtp:111 minptime=10;useinbandfec=1",
        "a=rtpmap:63 red/48000/2",
        "a=fmtp:63 111/111",
        "a=rtpmap:9 G722/8000",
        "a=rtpmap:0 PCMU/8000",
        "a=rtpmap:8 PCMA/8000",
        "a=rtpmap:13 CN/8000",
        "a=rtpmap:110 telephone-event/48000",
        "a=rtpmap:126 telephone-event/8000",
        "a=ssrc:1001 cname:x1",
    )
    /**
     * VP8 (96), VP9 (98) and H264 with packetization-mode 1 (100) each have an rtx payload tied by
     * apt: 97, 99 and 101. H264 with packetization-mode 0 (102) has none.
     */
    private val video = listOf(
        "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99 100 101 102",
        "c=IN IP4 0.0.0.0",
        "a=mid:1",
        "a=sendonly",
        "a=msid:stream-1 video-1",
        "a=rtcp-mux",
        "a=rtpmap:96 VP8/90000",
        "a=rtcp-fb:96 nack pli",
        "a=rtpmap:97 rtx/90000",
        "a=fmtp:97 apt=96",
        "a=rtpmap:98 VP9/90000",
        "a=fmtp:98 profile-id=0",
        "a=rtpmap:99 rtx/90000",
        "a=fmtp:99 apt=98",
        "a=rtpmap:100 H264/90000",
        "a=fmtp:100 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f",
        "a=rtpmap:101 rtx/90000",
        "a=fmtp:101 apt=100",
        "a=rtpmap:102 H264/90000",
        "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=0;profile-level-id=42e01f",
        "a=ssrc:2002 cname:x1",
    )
    /**
     * No rtpmap and no track of its kind; both tests expect this section untouched.
     */
    private val application = listOf(
        "m=application 9 UDP/DTLS/SCTP webrtc-datachannel",
        "c=IN IP4 0.0.0.0",
        "a=mid:2",
        "a=sctp-port:5000",
    )
    /**
     * The description ends with CRLF after its last line, which the first test checks the output
     * keeps.
     */
    private val offer = SessionDescription(
        SessionDescription.Type.OFFER,
        (session + audio + video + application).joinToString("\r\n", postfix = "\r\n")
    )

    /**
     * Fields 0 to 2 are media, port and protocol; the rest are payload numbers. For example,
     * "m=video 9 UDP/TLS/RTP/SAVPF 100 102" gives {100, 102}. A field such as webrtc-datachannel
     * would throw, so this suits only audio and video m-lines.
     */
    private fun payloads(mLine: String) = mLine.split(" ").drop(3).map { it.toInt() }.toSet()

    @Test
    fun eachSectionKeepsOnlyThePayloadsOfItsTracksCodec() {
        // The video track is built with the H264 codec; the audio track comes with default
        // settings.
        val (audioTrack, videoTrack) = makeLocalTracks(
            RuntimeEnvironment.getApplication(),
            HMSVideoTrackSettings.Builder().codec(HMSVideoCodec.H264).build()
        )

        val munged = SDPUtils.mungePublishSDP(offer, arrayOf(audioTrack, videoTrack))

        assertEquals(SessionDescription.Type.OFFER, munged.type)
        assertTrue(munged.description.endsWith("\r\n"))
        // trim drops the final CRLF, so split does not yield a trailing empty line.
        val lines = munged.description.trim().split("\r\n")
        assertEquals(session, lines.take(session.size))
        // Each m-line index also marks where the previous section's attribute lines end, for the
        // subList slices below.
        val audioAt = lines.indexOfFirst { it.startsWith("m=audio") }
        val videoAt = lines.indexOfFirst { it.startsWith("m=video") }
        val applicationAt = lines.indexOfFirst { it.startsWith("m=application") }
        // opus alone for audio; both H264 profiles, without their rtx, for video.
        assertEquals("m=audio 9 UDP/TLS/RTP/SAVPF 111", lines[audioAt])
        // 101 is dropped although its apt points to 100; only the two H264 payloads are left.
        assertEquals(setOf(100, 102), payloads(lines[videoAt]))
        assertTrue(lines[videoAt].startsWith("m=video 9 UDP/TLS/RTP/SAVPF "))
        // The attribute lines are kept as they were, as is the data channel section.
        assertEquals(audio.drop(1), lines.subList(audioAt + 1, videoAt))
        assertEquals(video.drop(1), lines.subList(videoAt + 1, applicationAt))
        assertEquals(application, lines.drop(applicationAt))
    }

    @Test
    fun aSectionWithoutATrackOfItsKindIsLeftOut() {
        // Default settings; only the video track is passed below.
        val (_, videoTrack) = makeLocalTracks(RuntimeEnvironment.getApplication())

        // With no audio track, the whole audio section is removed, while the BUNDLE line still
        // lists mid 0.
        val lines = SDPUtils.mungePublishSDP(offer, arrayOf(videoTrack)).description.trim().split("\r\n")

        // VP8 is the default video codec.
        assertEquals(session + "m=video 9 UDP/TLS/RTP/SAVPF 96" + video.drop(1) + application, lines)
    }
}
