/*
 * Fetches a room layout configuration over HTTP and reports the outcome to a listener.
 * getLayoutConfigByToken launches a coroutine on the IO dispatcher and calls getLayout through
 * withRetry. It then sends the result to onLayoutSuccess or onError. getLayout builds the request
 * with HMSApiClient and runs it synchronously on the shared OkHttp client. It either resumes with
 * the parsed HMSRoomLayout or fails with an HTTP or generic error built from the response.
 */
package live.hms.video.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException
import live.hms.video.error.ErrorFactory.APIErrors
import live.hms.video.error.ErrorFactory.Action
import live.hms.video.error.ErrorFactory.GenericErrors
import live.hms.video.error.HMSException
import live.hms.video.events.HMSApiClient
import live.hms.video.factories.OkHttpFactory
import live.hms.video.signal.init.ErrorTokenResult
import live.hms.video.signal.init.HMSLayoutListener
import live.hms.video.signal.init.HMSRoomLayout
import live.hms.video.signal.init.LayoutRequestOptions

internal object LayoutUtils {

    /**
     * To get the layout config using token and layout request options
     * @param token auth token used for the layout request
     * @param layoutRequestOptions optional options for the layout request, such as the endpoint
     * @param hmsLayoutConfigListener to notify if layout is successfully fetched or if it fails
     */
    fun getLayoutConfigByToken(
        token: String,
        layoutRequestOptions: LayoutRequestOptions?,
        hmsLayoutConfigListener: HMSLayoutListener,
        agentOs: HMSAgentOs
    ) {
        // Each call creates a new scope that is not tied to any caller, so the listener is invoked
        // on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {

            // runCatching turns any exception from the request into a failed Result, so the
            // branches below can classify it instead of crashing the coroutine.
            val layoutTask = runCatching {
                withRetry({ getLayout(token, layoutRequestOptions, agentOs ) }, { null }, null)
            }

            // Both a successful null result and a failure that is not an HMSException fall through
            // to the generic Unknown error.
            if (layoutTask.isSuccess && layoutTask.getOrNull() != null)
                hmsLayoutConfigListener.onLayoutSuccess(layoutTask.getOrNull()!!)
            else if (layoutTask.isFailure && layoutTask.exceptionOrNull() is HMSException)
                hmsLayoutConfigListener.onError(layoutTask.exceptionOrNull() as HMSException)
            else
                hmsLayoutConfigListener.onError(
                    GenericErrors.Unknown(Action.GET_LAYOUT_CONFIG,
                    "failed to layout confi! "+layoutTask.exceptionOrNull()
                ))
        }
    }

    private suspend fun getLayout(token:String,
                                  layoutRequestOptions: LayoutRequestOptions?,
                                  agentOs: HMSAgentOs): HMSRoomLayout = suspendCancellableCoroutine { continuation ->
        val request =
            HMSApiClient.makeLayoutRequest(
                token,
                layoutRequestOptions?.endpoint,
                agentOs
            )
        // execute() blocks until the response arrives, and use closes the response on every
        // branch.
        OkHttpFactory.client.newCall(request).execute().use { response ->
            if (response.isSuccessful && response.code == 200) {
                // A missing body is parsed as an empty string.
                val body = response.body?.string() ?: ""
                val roomLayout = GsonUtils.gson.fromJson(body, HMSRoomLayout::class.java)
                continuation.resume(roomLayout) {}
            } else if (!response.isSuccessful && response.body != null) {
                val errorBody = response.body?.string() ?: ""
                val errorModel = GsonUtils.gson.fromJson(errorBody, ErrorTokenResult::class.java)
                // If the error JSON has no message, the HTTP error still carries the status code
                // with an empty message.
                val errorMessage = errorModel.errorMessage ?: ""
                continuation.resumeWithException(APIErrors.HTTPError(response.code, Action.GET_LAYOUT_CONFIG, errorMessage))
            } else {
                // This branch is reached for a successful status other than 200, such as 204, or
                // for a failed response with no body.
                continuation.resumeWithException(
                    GenericErrors.Unknown(
                        Action.GET_LAYOUT_CONFIG,
                        "An error occurred while fetching the layout config. Please look into logs for more details."
                    )
                )
            }
        }
    }
}
