/*
 * Pairs JSON requests sent over a data channel with their replies by request id, suspending each
 * caller until its reply comes or a minute passes. call() registers a deferred under the wrapper's
 * id, sends once the channel is set, and then awaits that deferred. onResponse completes the
 * deferred whose id matches an incoming message. Requests made before updateDataChannel wait on a
 * mutex created locked, so no request goes out until updateDataChannel has run. preferVideo and
 * preferAudio are typed wrappers over call.
 */
package live.hms.video.connection.subscribe.queuemanagement

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.hms.video.connection.HMSDataChannel
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.streams.models.HMSDataChannelRequestParams
import live.hms.video.media.streams.models.PreferStateResponse
import live.hms.video.media.streams.models.PreferStateResponseError
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.toJson

internal class DataChannelRequestManager() {

    private var dataChannel: HMSDataChannel? = null
    val TAG = DataChannelRequestManager::class.java.simpleName
    /**
     * Starts locked so withLock in call suspends until updateDataChannel unlocks it; after that it
     * only serializes sends.
     */
    private val waitForDataChannel = Mutex(locked = true)

    /**
     * Makes the data channel available here and releases
     * the requests that are waiting for it.
     */
    suspend fun updateDataChannel(api: HMSDataChannel) {
        // Set before the unlock, so a call released by it finds the channel.
        this.dataChannel = api
        if (waitForDataChannel.isLocked) {
            waitForDataChannel.unlock()
        }
    }

    suspend inline fun <reified T> call(requestMethod: DataChannelRequestMethod, request: HMSDataChannelRequestParams) : T? {
        val wait = CompletableDeferred<JsonObject>()
        val requestWrapper = RpcRequestWrapper<HMSDataChannelRequestParams>(
            requestMethod.method,
            request
        )
        HMSLogger.d(TAG, "Sending prefer-layer request ${request}")
        // Registered before sending so a reply arriving right after send still finds its deferred.
        promiseMap[requestWrapper.id] = wait

        waitForDataChannel.withLock {
            dataChannel?.send(requestWrapper.toJson())
        }

        try {
            // The timeout covers only the await, not the wait for the channel: 60 * 1000L is
            // 60,000 ms.
            return kotlinx.coroutines.withTimeout(60 * 1000L) {
                // Waits for the matching response and maps it to the requested type; an "error"
                // reply fails the call with the server's code and message.
                val reply = wait.await()
                if (reply.has("error")) {
                    throw ErrorFactory.TracksErrors.PreferLayerFailed(Gson().fromJson(reply.get("error"), PreferStateResponseError::class.java))
                }
                Gson().fromJson(reply, T::class.java)
            }
        } catch (ex: kotlinx.coroutines.TimeoutCancellationException) {
            throw ErrorFactory.TracksErrors.PreferLayerTimeoutError()
        } catch (ex: HMSException) {
            throw ex
        } catch (ex: Exception) {
            throw ErrorFactory.TracksErrors.PreferLayerFailedUnknownError()
        } finally {
            // Runs on success, error, timeout or cancellation, so entries for finished requests do
            // not build up.
            promiseMap.remove(requestWrapper.id)
        }
    }

    suspend fun preferVideo(trackedDataMessage: HMSDataChannelRequestParams): PreferStateResponse? {
        return call<PreferStateResponse>(DataChannelRequestMethod.PREFER_VIDEO_TRACK_STATE, trackedDataMessage)
    }

    suspend fun preferAudio(trackedDataMessage: HMSDataChannelRequestParams): PreferStateResponse? {
        return call<PreferStateResponse>(DataChannelRequestMethod.PREFER_AUDIO_TRACK_STATE, trackedDataMessage)
    }

    // Concurrent: call() runs on its caller's thread, onResponse on the channel's.
    private val promiseMap = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()
    /**
     * Returns true only when the message has an id with a pending request; a message without an
     * id, or whose id has no entry (for example, one arriving after its call timed out), returns
     * false.
     */
    suspend fun onResponse(message: JsonObject) : Boolean {
        var wasHandled = false
        if (message.has("id")) {
            val requestId = message.get("id").asString
            val promise = promiseMap.get(requestId)

            if (promise != null) {
                promise.complete(message)
                promiseMap.remove(requestId)
                wasHandled = true
            } else {
                HMSLogger.e(TAG, " No defferred found for message with id : $requestId")
            }
        }
        return wasHandled
    }
}
