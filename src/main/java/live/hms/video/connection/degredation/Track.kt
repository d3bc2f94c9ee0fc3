/*
 * Models per-track WebRTC statistics for local audio and video senders. Each data class has a
 * private constructor, so its values come only from its companion's from. That function pulls
 * fields out of the outbound stats map, the extra RTCStats entry and the candidate-pair RTCStats.
 * Absent keys or null sources give null fields, while a value of an unexpected runtime type makes
 * its cast throw ClassCastException.
 */
package live.hms.video.connection.degredation

import java.math.BigInteger
import live.hms.video.media.settings.HMSVideoResolution
import org.webrtc.RTCStats

/**
 * The internal constructor means only this module's types (the nested ones here and RemoteTrack)
 * can extend Track.
 */
abstract class Track internal constructor() : WebrtcStats() {

    /**
     * For both local classes this holds the bytesSent counter.
     */
    abstract val bytesTransported : BigInteger?
    abstract val trackIdentifier : String?



    abstract val remoteTimestamp : Double?

    abstract class LocalTrack : Track() {

        data class LocalAudio private constructor (val roundTripTime: Double?,
                                                   override val bytesTransported: BigInteger?,
                                                   override val remoteTimestamp: Double?,
                                                   override val trackIdentifier: String?,
                                                   val packetsSent : Long?
        ) : LocalTrack() {
            companion object {
                fun from(audioStat: Map<String, Any?>, extraData: RTCStats?, candidatePairInfo: RTCStats?, primaryTimestamp: Double?): LocalAudio {

                    // Here remoteTimestamp comes from extraData's timestampUs, whereas LocalVideo
                    // fills it from primaryTimestamp.
                    val remoteTimeStamp = extraData?.timestampUs
                    // Round-trip time is read from the candidate pair's currentRoundTripTime, so
                    // it is the transport-level value rather than one measured per track.
                    val roundTripTime = candidatePairInfo?.members?.get("currentRoundTripTime") as Double?
                    val bytesSent = audioStat.get("bytesSent") as BigInteger?
                    val trackIdentifier = extraData?.members?.get("trackIdentifier") as String?
                    val packetsSent = audioStat.get("packetsSent") as Long?

                    return LocalAudio(roundTripTime, bytesSent, remoteTimeStamp, trackIdentifier, packetsSent)
                }
            }
        }

        data class LocalVideo private constructor(val roundTripTime: Double?,
                                                  override val bytesTransported: BigInteger?,
                                                  val resolution: HMSVideoResolution?,
                                                  val frameRate: Number?,
                                                  override val trackIdentifier: String?,
                                                  override val remoteTimestamp: Double?,
                                                  val packetsSent : Long?
        ) : LocalTrack() {
            companion object {
                fun from(videoStat: Map<String, Any?>, extraData: RTCStats?, candidatePairInfo: RTCStats?, primaryTimestamp: Double?): LocalVideo {
                    // Resolution is built only when both dimensions are present, e.g. 1280 and 720
                    // give HMSVideoResolution(1280, 720); if either is missing, resolution is
                    // null.
                    val width = videoStat["frameWidth"] as Long?
                    val height = videoStat["frameHeight"] as Long?
                    val resolution = if (width != null && height != null) {
                        HMSVideoResolution(width.toInt(), height.toInt())
                    } else {
                        null
                    }
                    // Typed as Number so that any boxed numeric type the stats map holds passes
                    // the cast.
                    val frameRate = videoStat["framesPerSecond"] as Number?
                    val bytesSent = videoStat["bytesSent"] as BigInteger?
                    val roundTripTime = candidatePairInfo?.members?.get("currentRoundTripTime") as Double?
                    val trackIdentifier = extraData?.members?.get("trackIdentifier") as String?
                    val packetsSent = videoStat["packetsSent"] as Long?

                    return LocalVideo(roundTripTime, bytesSent, resolution, frameRate, trackIdentifier, primaryTimestamp, packetsSent)
                }
            }
        }
    }
}
