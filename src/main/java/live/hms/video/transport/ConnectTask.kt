/*
 * Runs the connect step and passes its resulting InitConfig out through a mutable reference
 * holder.
 */
package live.hms.video.transport

import kotlin.jvm.internal.Ref
import live.hms.video.signal.init.InitConfig

/**
 * Implementation for connecting
 */
internal suspend inline fun HMSTransport.connectTask(configClosure: Ref.ObjectRef<InitConfig>, token: String, endpoint: String, peerId: String): Boolean {
    val newConfig = internalConnect(token, endpoint, peerId)
    configClosure.element = newConfig
    // Returned only after internalConnect returns.
    return true
}
