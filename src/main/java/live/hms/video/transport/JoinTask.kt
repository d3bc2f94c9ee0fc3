package live.hms.video.transport

import live.hms.video.connection.models.HMSConfiguration
import org.webrtc.MediaConstraints

/**
 * Join execution logic
 */
internal suspend inline fun HMSTransport.joinTask(
    name: String,
    ws: String,
    config: HMSConfiguration,
    serverSideSubscribeDegradation:Boolean,
    halfResolutionSubConstraint: MediaConstraints
): Boolean {
    // Failures from internalJoin propagate as exceptions; true is returned only after the join
    // completes without throwing.
    internalJoin(name, ws, config, serverSideSubscribeDegradation ,halfResolutionSubConstraint)
    return true
}
