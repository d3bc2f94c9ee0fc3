/*
 * Pairs a boolean CompletableDeferred with the HMSAction it belongs to, plus a mutable map of
 * extra values.
 */
package live.hms.video.transport.models

import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.HMSAction

/**
 * When no map is passed, each instance gets its own new HashMap, so extras are never shared
 * between instances by default.
 */
data class TransportCallbackTriple(
    val deferred: CompletableDeferred<Boolean>,
    val action: HMSAction,
    val extra: HashMap<String, Any> = HashMap()
)
