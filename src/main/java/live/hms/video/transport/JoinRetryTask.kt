package live.hms.video.transport

import live.hms.video.connection.models.HMSConfiguration
import org.webrtc.MediaConstraints

/**
 * The retry of a failed join: joins again with the same parameters.
 */
internal class JoinRetryTask(
    private val transport: HMSTransport,
    private val name: String,
    private val metadata: String,
    private val config: HMSConfiguration,
    private val serverSideSubscribeDegradation: Boolean,
    private val constraints: MediaConstraints
) : suspend () -> Boolean {
    /**
     * Every retry sends the name, metadata, config and constraints captured when the task was
     * built.
     */
    override suspend fun invoke(): Boolean =
        transport.joinTask(name, metadata, config, serverSideSubscribeDegradation, constraints)
}
