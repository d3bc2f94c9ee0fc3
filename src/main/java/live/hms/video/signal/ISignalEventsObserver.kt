/*
 * Callbacks that receive signalling events: remote offers, ICE trickle candidates, raw
 * notification JSON, server-reported errors and failures.
 */
package live.hms.video.signal

import com.google.gson.JsonObject
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.error.HMSException

interface ISignalEventsObserver {

    /**
     * It suspends, so it must be called from a coroutine.
     */
    suspend fun onOffer(jsep: HMSSessionDescription)

    fun onTrickle(trickle: HMSTrickle)

    fun onNotification(message: JsonObject)

    fun onServerError(error: HMSException)

    fun onFailure(exception: HMSException)
}
