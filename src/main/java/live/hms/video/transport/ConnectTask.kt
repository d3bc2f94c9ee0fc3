package live.hms.video.transport

import kotlin.jvm.internal.Ref
import live.hms.video.signal.init.InitConfig

/**
 * Implementation for connecting
 */
internal suspend inline fun HMSTransport.connectTask(configClosure: Ref.ObjectRef<InitConfig>, ws: String, jwt: String, name: String): Boolean {
    val newConfig = internalConnect(ws, jwt, name)
    // The result is passed out through the shared reference, so the caller reads the new config
    // after this returns.
    configClosure.element = newConfig
    return true
}
