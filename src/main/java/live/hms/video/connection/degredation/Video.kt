/*
 * Builds an immutable snapshot of received video statistics by merging two WebRTC stats sources
 * into one record. The constructor is private, so instances come from the companion factory. The
 * factory reads most counters from a key/value map, reads a few fields from an optional RTCStats,
 * and passes everything positionally into the constructor. Fields shared with RemoteTrack are
 * overridden here; the rest are video-only frame, decode and feedback counters.
 */
package live.hms.video.connection.degredation

import java.math.BigInteger
import org.webrtc.RTCStats

/**
 * Arguments are matched by position, so the call in from() must keep this exact order. For
 * example, frameWidth comes before frameHeight here, so width must be passed before height.
 */
data class Video private constructor(
    override val jitter: Double?,
    override val packetsLost: Int?,
    override val timestampUs: Double?,
    override val packetsReceived: Long?,
    override val bytesTransported: BigInteger?,


    override val trackIdentifier: String?, override val remoteTimestamp: Double?,
    override val ssrc: Long?,
    override val lastPacketReceivedTimestamp: Double?,
    override val jitterBufferDelay: Double?,
    val framesReceived: Int?,
    val framesPerSecond: Double?,
    val framesDecoded: Long?,
    val framesDropped: Long?,
    val totalDecodeTime: Double?,
    val totalInterFrameDelay: Double?,
    val totalSquaredInterFrameDelay: Double?,
    val firCount: Long?,
    val pliCount: Long?,
    val nackCount: Long?,

    val frameWidth: Long?,
    val frameHeight: Long?,
    val freezeCount: Long?,
    val totalFreezesDuration: Double?,
    val totalFramesDuration: Double?
): RemoteTrack() {


    companion object {
         /**
          * timestampUs is always set to primaryTimestamp, taken from neither stats source, while
          * bytesTransported takes the map's bytesReceived value.
          */
         fun from(videoStat: Map<String, Any>, extraData: RTCStats?, primaryTimestamp: Double): Video {

            // When extraData is null, remoteTimestamp is null, and so are trackIdentifier,
            // freezeCount, totalFreezesDuration and totalFramesDuration, since they are read only
            // from its members.
            val remoteTimeStamp: Double? = extraData?.timestampUs
            // A missing key yields null. A value of another boxed type, such as an Int where Long?
            // is expected, throws ClassCastException instead.
            val jitter: Double? = videoStat["jitter"] as Double?
            val packetsLost: Int? = videoStat["packetsLost"] as Int?
            val bytesReceived: BigInteger? = videoStat["bytesReceived"] as BigInteger?
            val packetsReceived: Long? = videoStat["packetsReceived"] as Long?
            val ssrc: Long? = videoStat["ssrc"] as Long?
            val lastPacketReceivedTimestamp: Double? = videoStat["lastPacketReceivedTimestamp"]
                            as Double?
            val trackIdentifier: String? = extraData?.members?.get("trackIdentifier") as String?

            val jitterBufferDelay: Double? = videoStat["jitterBufferDelay"] as Double?
            val framesReceived: Int? = videoStat["framesReceived"] as Int?
            val framesPerSecond: Double? = videoStat["framesPerSecond"] as Double?
            val framesDecoded: Long? = videoStat["framesDecoded"] as Long?
            val framesDropped: Long? = videoStat["framesDropped"] as Long?
            val totalDecodeTime: Double? = videoStat["totalDecodeTime"] as Double?
            val totalInterFrameDelay: Double? = videoStat["totalInterFrameDelay"] as Double?
            val totalSquaredInterFrameDelay: Double? = videoStat["totalSquaredInterFrameDelay"]
                            as Double?
            val firCount: Long? = videoStat["firCount"] as Long?
            val pliCount: Long? = videoStat["pliCount"] as Long?
            val nackCount: Long? = videoStat["nackCount"] as Long?
            val height: Long? = videoStat ["frameHeight"] as Long?
            val width: Long? = videoStat["frameWidth"] as Long?
            val freezeCount: Long? = extraData?.members?.get("freezeCount") as Long?
            val totalFreezesDuration: Double? = extraData?.members?.get("totalFreezesDuration") as Double?
            val totalFramesDuration: Double? = extraData?.members?.get("totalFramesDuration") as Double?

            return Video(jitter, packetsLost,  primaryTimestamp, packetsReceived, bytesReceived, trackIdentifier, remoteTimeStamp, ssrc, lastPacketReceivedTimestamp, jitterBufferDelay, framesReceived,framesPerSecond, framesDecoded, framesDropped,totalDecodeTime,totalInterFrameDelay, totalSquaredInterFrameDelay, firCount, pliCount, nackCount, width, height, freezeCount, totalFreezesDuration, totalFramesDuration )
        }
    }
}
