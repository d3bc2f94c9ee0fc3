package live.hms.video.signal.init

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.ErrorFactory
import live.hms.video.factories.OkHttpFactory
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches the [InitConfig] that tells where the signalling socket is and how to set up WebRTC.
 */
internal object InitService {
    private const val TAG = "InitService"

    /**
     * Sends `GET {endpoint}?token={token}`, endpoint being HMSConfig.initEndpoint and the token
     * going as given, and parses the JSON body as [InitConfig]. Fails with EndpointUnreachable
     * when the request does not complete, HTTPError (code = HTTP status) for a non-2xx reply and
     * JsonParsingFailed for a body that is no InitConfig.
     */
    suspend fun fetchInitConfig(token: String, endpoint: String): InitConfig {
        val request = Request.Builder()
            .url("$endpoint?token=$token")
            .build()
        // Carries the OkHttp callback result back to the suspended caller. Exactly one path
        // completes it.
        val deferredResult = CompletableDeferred<InitConfig>()

        OkHttpFactory.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HMSLogger.e(TAG, "init request failed: ${e.message}", e)
                deferredResult.completeExceptionally(
                    ErrorFactory.APIErrors.EndpointUnreachable(ErrorFactory.Action.INIT, e.message ?: "", e)
                )
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, the early return included.
                response.use {
                    // The body is read before the status check so an error can carry it. A missing
                    // body reads as empty.
                    val body = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        deferredResult.completeExceptionally(
                            ErrorFactory.InitAPIErrors.HTTPError(
                                errorCode = response.code,
                                action = ErrorFactory.Action.INIT,
                                description = "Received ${response.code} ${response.message}: $body"
                            )
                        )
                        // Leaves onResponse so a non-2xx body is never parsed as config.
                        return
                    }
                    try {
                        // An empty body makes Gson return null. The non-null type then throws, and
                        // the failure is reported as JsonParsingFailed.
                        val config: InitConfig = GsonUtils.gson.fromJson(body, InitConfig::class.java)
                        deferredResult.complete(config)
                    } catch (e: Exception) {
                        deferredResult.completeExceptionally(
                            ErrorFactory.GenericErrors.JsonParsingFailed(ErrorFactory.Action.INIT, body, e.message ?: "", e)
                        )
                    }
                }
            }
        })

        // Cancelling the caller ends only this wait. The enqueued call keeps running.
        return deferredResult.await()
    }
}
