package live.hms.video.transport

import kotlin.jvm.internal.Ref
import live.hms.video.signal.init.InitConfig

/**
 * The retry of a failed connect; the init config it gets is handed back through [ref].
 */
internal class ConnectRetryTask(
    private val ref: Ref.ObjectRef<InitConfig>,
    private val transport: HMSTransport,
    private val token: String,
    private val endpoint: String,
    private val peerId: String
) : suspend () -> Boolean {
    /**
     * Returns connectTask's success flag. The fetched config arrives in ref.element, not in the
     * return value.
     */
    override suspend fun invoke(): Boolean = transport.connectTask(ref, token, endpoint, peerId)
}
