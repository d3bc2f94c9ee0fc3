/*
 * Runs the join step with the given name, metadata, configuration and media constraints, reporting
 * success as true.
 */
package live.hms.video.transport

import live.hms.video.connection.models.HMSConfiguration
import org.webrtc.MediaConstraints

/**
 * Join execution logic
 */
internal suspend inline fun HMSTransport.joinTask(
    name: String,
    metadata: String,
    config: HMSConfiguration,
    serverSideSubscribeDegradation:Boolean,
    constraints: MediaConstraints
): Boolean {
    internalJoin(name, metadata, config, serverSideSubscribeDegradation ,constraints)
    // Reached only if internalJoin returns.
    return true
}
