/*
 * Fetches a diagnostic room token over HTTP and hands it back from a suspending call.
 * getDiagnosticRoomToken builds a GET request with makeDiagnosticTokenRequest and enqueues it on
 * the shared OkHttp client. It bridges the callback to the coroutine through a
 * CompletableDeferred, which the callback either completes with the parsed response or fails with
 * an ErrorFactory error. The endpoint field is shared state that is read on every request, so
 * changing it affects all later calls.
 */
package live.hms.video.diagnostics

import java.io.IOException

import kotlinx.coroutines.CompletableDeferred

import live.hms.video.diagnostics.models.DiagnosticTokenResponse
import live.hms.video.error.ErrorFactory
import live.hms.video.factories.OkHttpFactory
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSLogger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

object DiagnosticTokenService {
    private const val TAG = "GetDiagnosticTokenService"

    /**
     * Where the token is requested; null means the service's own address.
     */
    var endpoint: String? = null

    private fun makeDiagnosticTokenRequest(
        region: String?,
        userId: String?
    ): Request {
        val baseUrl = endpoint ?: "https://api.100ms.live/v2/diagnostics/token"
        // A null or empty region gives the base URL alone, while region "eu" appends ?region=eu.
        val url: String = if (region.isNullOrEmpty()) {
            baseUrl
        } else {
            "$baseUrl?region=$region"
        }
        val request = Request.Builder()
            .url(url)
            .addHeader("Accept-Type", "application/json")
            .build()

        HMSLogger.d(TAG, "Request to get diagnostic token: $request")
        return request
    }

    suspend fun getDiagnosticRoomToken(
        region: String?,
        userId: String?
    ): DiagnosticTokenResponse {
        val request = makeDiagnosticTokenRequest(region, userId)

        // Completed by whichever OkHttp callback runs, on OkHttp's thread, while await below
        // suspends the caller until then.
        val deferredResult = CompletableDeferred<DiagnosticTokenResponse>()

        OkHttpFactory.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HMSLogger.e(TAG, e.message.toString(), e)
                val exception = ErrorFactory.APIErrors.EndpointUnreachable(
                    ErrorFactory.Action.DIAGNOSTICS,
                    e.message ?: "",
                    e
                )
                deferredResult.completeExceptionally(exception)
            }

            override fun onResponse(call: Call, response: Response) {
                HMSLogger.d(TAG, "response=$response")

                // Any status other than 200, including other 2xx codes, fails with the HTTP code
                // and message.
                if (response.code != 200) {
                    val exception = ErrorFactory.APIErrors.HTTPError(
                        response.code,
                        ErrorFactory.Action.DIAGNOSTICS,
                        "Received ${response.message}"
                    )
                    deferredResult.completeExceptionally(exception)
                    response.close()
                    return
                }

                // A missing body becomes an empty string, and the whole body is read into memory
                // here.
                val stringBody = response.body?.string() ?: ""
                val result: DiagnosticTokenResponse
                try {
                    // Any exception thrown while parsing is reported as a JSON parsing error that
                    // carries the raw body.
                    result = GsonUtils.gson.fromJson(
                        stringBody,
                        DiagnosticTokenResponse::class.java
                    )
                    HMSLogger.d(TAG, "Response :: $result")
                    deferredResult.complete(result)
                } catch (e: Exception) {
                    val exception = ErrorFactory.GenericErrors.JsonParsingFailed(
                        ErrorFactory.Action.DIAGNOSTICS,
                        stringBody,
                        e.message ?: "",
                        e
                    )
                    HMSLogger.e(TAG, "Diagnostic token Service: ${exception.message}", exception)
                    deferredResult.completeExceptionally(exception)
                }
            }
        })

        // Rethrows the stored error to the caller if a callback failed the deferred.
        return deferredResult.await()
    }
}
