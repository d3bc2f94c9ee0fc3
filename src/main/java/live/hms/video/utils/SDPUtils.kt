package live.hms.video.utils

import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import org.webrtc.SessionDescription

/**
 * Utility class for SDP munging for codec negotiation.
 */
internal object SDPUtils {
    private const val TAG: String = "SDPUtils"

    private const val ATTRIBUTE_RTPMAP: String = "a=rtpmap"

    private const val MEDIA_AUDIO: String = "m=audio"

    private const val MEDIA_VIDEO: String = "m=video"

    private val SDP_SEPARATOR_REGEX: Regex = Regex("(\r\n|\r|\n)")

    private const val SDP_SEPARATOR: String = "\r\n"

    /**
     * Returns the priority of the payloads from the specified sdp marked by `startIndex`
     * and also the mapping from payload type to codec name.
     *
     * e.g., in the sdp snippet below, the payload priority would 96, 97 and the mapping
     * would be {96: "VP8/90000", 97: "H264/90000"}
     *
     * m=video 9 UDP/TLS/RTP/SAVPF 96 97
     * a=rtpmap:96 VP8/90000
     * a=rtpmap:97 H264/90000
     *
     */
    private fun getPayloadTypeToCodecMap(
        startIndex: Int,
        sdp: Array<String>,
    ): Pair<ArrayList<Int>, HashMap<Int, String>> {
        require(sdp[startIndex].startsWith(MEDIA_AUDIO) || sdp[startIndex].startsWith(MEDIA_VIDEO)) { "Expected `startIndex=$startIndex` to be a audio/video media attribute in sdp" }

        // `m=audio 9 UDP/TLS/RTP/SAVPF 111 63 9 0 8 13 110 126`
        // `m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99`
        val mediaItems = sdp[startIndex].split(" ")

        // 3rd item onwards are the payload information on the same line
        val payloadPriority: ArrayList<Int> = arrayListOf()
        // Items 0 to 2 are media, port and protocol; any non-numeric format token here throws
        // NumberFormatException.
        for (i in 3 until mediaItems.size) {
            payloadPriority.add(mediaItems[i].toInt())
        }


        // eg.a=rtpmap:111 opus/48000/2
        // eg.a=rtpmap:126 H264/90000
        // eg.a=rtpmap:96 H264/90000
        // `a=rtpmap:{payload-type} {codec-name}/<rest of the spec>`
        //
        // Every rtpmap entry of this media section is collected.
        val payloadTypeToCodecMap: HashMap<Int, String> = hashMapOf()
        var itr = startIndex
        do {
            if (sdp[itr].startsWith(ATTRIBUTE_RTPMAP)) {
                // Drops "a=rtpmap:" including its colon, leaving e.g. "96 VP8/90000"; an entry
                // without exactly one space after the type fails destructuring.
                val (payloadType, codec) = sdp[itr].substring(ATTRIBUTE_RTPMAP.length + 1)
                    .trim().split(" ")
                payloadTypeToCodecMap[payloadType.toInt()] = codec
            }
            itr++
        } while (itr < sdp.size && sdp[itr][0] != 'm')

        HMSLogger.d(
            TAG,
            "getPayloadTypeToCodecMap: payloadPriority=$payloadPriority payloadTypeToCodecMap=$payloadTypeToCodecMap"
        )

        return Pair(payloadPriority, payloadTypeToCodecMap)
    }

    private fun getMediaLines(
        sdpStartIndex: Int,
        sdp: Array<String>,
    ): ArrayList<String> {
        val res: ArrayList<String> = arrayListOf()
        var itr = sdpStartIndex
        do {
            res.add(sdp[itr])
            itr++
        } while (itr < sdp.size && sdp[itr][0] != 'm')
        return res
    }


    private fun mungeAudioMedia(
        settings: HMSAudioTrackSettings,
        sdpStartIndex: Int,
        sdp: Array<String>,
    ): ArrayList<String> {
        val res: ArrayList<String> = arrayListOf()

        // Getting the codec payload list present in SDP
        val (originalPayloadPriorityList, payloadTypeToCodec) = getPayloadTypeToCodecMap(
            sdpStartIndex,
            sdp
        )


        // Codec names are matched by prefix, ignoring case, so every payload whose rtpmap starts
        // with the codec name is kept, e.g. several H264 profiles.
        val requiredPayloads = payloadTypeToCodec
            .filterValues { it.startsWith(settings.codec.name, ignoreCase = true) }
        // Fails with IllegalStateException when the device offered no payload for the requested
        // codec, instead of publishing an empty format list.
        check(requiredPayloads.isNotEmpty()) { "Codec=${settings.codec} not supported in this device" }

        // The kept payloads stay in the original m-line priority.
        val payloadsPriority = originalPayloadPriorityList.filter { it in requiredPayloads }.joinToString(" ")

        var itr = sdpStartIndex
        do {
            if (sdp[itr].startsWith(MEDIA_AUDIO)) {
                // `m=audio 9 UDP/TLS/RTP/SAVPF 111 63 9 0 8 13 110 126`
                val mediaItems = sdp[itr].split(" ")

                // m=<media> <port> <proto> <fmt> ...
                val modifiedMediaLine = "$MEDIA_AUDIO ${mediaItems[1]} ${mediaItems[2]} $payloadsPriority"
                res.add(modifiedMediaLine)
            } else {
                res.add(sdp[itr])
            }
            itr++
        } while (itr < sdp.size && sdp[itr][0] != 'm')

        return res
    }

    private fun mungeVideoMedia(
        settings: HMSVideoTrackSettings,
        sdpStartIndex: Int,
        sdp: Array<String>,
    ): ArrayList<String> {
        val res: ArrayList<String> = arrayListOf()

        // Getting the codec payload list present in SDP
        val (originalPayloadPriorityList, payloadTypeToCodec) = getPayloadTypeToCodecMap(
            sdpStartIndex,
            sdp
        )

        val requiredPayloads = payloadTypeToCodec
            .filterValues { it.startsWith(settings.codec.name, ignoreCase = true) }
        check(requiredPayloads.isNotEmpty()) { "Codec=${settings.codec} not supported in this device" }

        val payloadsPriority = originalPayloadPriorityList.filter { it in requiredPayloads }.joinToString(" ")

        var itr = sdpStartIndex
        do {
            if (sdp[itr].startsWith(MEDIA_VIDEO)) {
                // `m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99`
                val mediaItems = sdp[itr].split(" ")

                // m=<media> <port> <proto> <fmt> ...
                val modifiedMediaLine = buildString {
                    append(MEDIA_VIDEO)
                    append(' ')
                    append(mediaItems[1])
                    append(' ')
                    append(mediaItems[2])
                    append(' ')
                    append(payloadsPriority)
                }
                res.add(modifiedMediaLine)
            } else {
                res.add(sdp[itr])
            }
            itr++
        } while (itr < sdp.size && sdp[itr][0] != 'm')
        return res
    }

    /**
     * Modifies the SDP description and returns the new [SessionDescription] object.
     *
     * @param sdp SDP generated by webRTC
     * @param tracks Tracks to be munged into existing sdp
     *
     * @return Modified sdp after munging each track.
     */
    fun mungePublishSDP(
        sdp: SessionDescription,
        tracks: Array<HMSTrack>,
    ): SessionDescription {
        val description: ArrayList<String> = arrayListOf()
        // Lines are split on CRLF, CR or LF; trimming first avoids an empty trailing line, which
        // would break the first-character checks.
        val lines = sdp.description.trim().split(SDP_SEPARATOR_REGEX).toTypedArray()

        // Add session description untouched.
        var itr = 0
        // Everything before the first "m=" line is session-level and copied unchanged.
        while (itr < lines.size && lines[itr][0] != 'm') {
            description.add(lines[itr])
            itr++
        }

        // Media description
        while (itr < lines.size) {
            if (lines[itr].startsWith(MEDIA_AUDIO) || lines[itr].startsWith(MEDIA_VIDEO)) {
                // Audio/video media without a matching track is left out.
                for (track in tracks) {
                    val mediaToMunge = when (track.type) {
                        HMSTrackType.AUDIO -> MEDIA_AUDIO
                        HMSTrackType.VIDEO -> MEDIA_VIDEO
                    }

                    if (lines[itr].startsWith(mediaToMunge)) {
                        val modifiedLines = when (track.type) {
                            HMSTrackType.AUDIO -> mungeAudioMedia(
                                (track as HMSLocalAudioTrack).settings,
                                itr,
                                lines
                            )

                            HMSTrackType.VIDEO -> mungeVideoMedia(
                                (track as HMSLocalVideoTrack).settings,
                                itr,
                                lines
                            )
                        }
                        description.addAll(modifiedLines)
                        break
                    }
                }
            } else {
                // Media other than audio/video.
                // Preserve the current media (attributes) without modification.
                description.addAll(getMediaLines(itr, lines))
            }

            // increment iterator.
            itr++

            // Avoid re-munging non-tracks media
            while (itr < lines.size && lines[itr][0] != 'm') {
                itr++
            }
        }

        // The joined lines get a trailing CRLF because SDP requires every line, including the
        // last, to end with a line break.
        val modifiedSdp = "${description.joinToString(SDP_SEPARATOR)}${SDP_SEPARATOR}"

        HMSLogger.d(TAG, "mungePublishSDP: modified sdp [size=${modifiedSdp.length}] $modifiedSdp")

        return SessionDescription(sdp.type, modifiedSdp)
    }
}
