/*
 * Wraps a local WebRTC stream and attaches its audio or video tracks to a publish connection as
 * send-only transceivers, each with one encoding capped from the track's settings. addTransceiver
 * builds that encoding and tags the transceiver with this stream's id. removeSender finds the
 * connection's sender whose native track id matches the given track, removes it from the
 * connection, then drops the track from the inherited tracks list.
 */
package live.hms.video.media.streams

import live.hms.video.connection.publish.HMSPublishConnection
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.utils.HMSLogger
import org.webrtc.MediaStream
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver

class HMSLocalStream(nativeStream: MediaStream) : HMSMediaStream(nativeStream) {

    companion object {
        private const val TAG = "HMSLocalStream"
    }
    // TODO send and save transceivers too?

    fun addTransceiver(connection: HMSPublishConnection, track: HMSTrack): RtpTransceiver {
        val streamId = nativeStream.id
        val rtpSendEncodings = mutableListOf<RtpParameters.Encoding>()

        // Any type other than VIDEO takes the audio branch, so the track must then be an
        // HMSLocalAudioTrack or the cast throws.
        if (track.type == HMSTrackType.VIDEO) {
            val sendEncoding = RtpParameters.Encoding(null, true, null).apply {
                bitratePriority = 1.0
                // For example, a maxBitRate of 400 becomes 400000 bps.
                maxBitrateBps = (track as HMSLocalVideoTrack).settings.maxBitRate * 1000 // webRTC works on bps not kbps
                maxFramerate = track.settings.maxFrameRate
            }
            rtpSendEncodings.add(sendEncoding)
        } else {
            val sendEncoding = RtpParameters.Encoding(null, true, null).apply {
                // bitratePriority is a relative weight, so audio is weighted 2.0 against 1.0 for
                // video.
                bitratePriority = 2.0
                maxBitrateBps = (track as HMSLocalAudioTrack).settings.maxBitrate * 1000
            }
            rtpSendEncodings.add(sendEncoding)
        }

        // Passing the stream id makes the sent track belong to this stream's id in the session
        // description.
        val rtpTransceiverInit = RtpTransceiver.RtpTransceiverInit(
            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
            listOf(streamId),
            rtpSendEncodings
        )

        val transceiver = connection.addTransceiver(track.nativeTrack, rtpTransceiverInit)

        HMSLogger.d(TAG, "[streamId=$streamId] publishTrack trackId=${track.trackId} kind=${track.type} sendEncodings=$rtpSendEncodings, Added transceiver: mid=${transceiver.mid}")

        return transceiver
    }

    fun removeSender(connection: HMSPublishConnection, track: HMSTrack) {
        val streamId = id

        for (sender in connection.senders) {
            // Senders with no track attached are skipped rather than matched.
            val senderTrack = sender.track() ?: continue
            if (senderTrack.id() == track.nativeTrack.id()) {
                connection.removeTrack(sender)
                val removedLocalReference = tracks.remove(track)
                // By this point the sender is already off the connection, so the throw reports a
                // mismatch with the local list and does not undo the removal.
                if (!removedLocalReference) throw IllegalStateException("Cannot find $track in locally stored tracks")

                return
            }
        }
        // When no sender matches, the failure is only logged and nothing is thrown.
        val msg = "Cannot find sender track in streamId=$streamId"
        HMSLogger.e(TAG, msg)
    }
}
