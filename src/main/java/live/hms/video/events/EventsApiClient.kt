package live.hms.video.events

import kotlinx.coroutines.CompletableDeferred
import live.hms.video.database.entity.AnalyticsEntityModel
import live.hms.video.factories.OkHttpFactory
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSUtils
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object EventsApiClient {


    private const val TAG = "EventsApi"

    /**
     * Where events are reported over REST; tests and the example point it at the service stand-in.
     */
    var endpoint = "https://event.analytics.example/v2/client/report"

    /**
     * Builds a JSON POST authorised with the given bearer token; also sets the model's agent
     * before serialising.
     */
    private fun makeEventRequest(analyticsEntityModel: AnalyticsEntityModel, token:String): Request {
        val agent = HMSUtils.agentUrlEncoded
        val url = "$endpoint?user_agent=$agent"
        val mediaType: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
        analyticsEntityModel.agent = HMSUtils.agent

        val jsonPayload = GsonUtils.gson.toJson(analyticsEntityModel)

        val body = jsonPayload.toRequestBody(mediaType)

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Accept-Type", "application/json")
            .post(body)
            .build()
        // Only the url is logged so the bearer token stays out of the logs
        HMSLogger.d(TAG, "makeInitRequest: request=${request.url}")
        return request
    }

    suspend fun reportAnalyticsEvent(
        analyticsEntityModel: AnalyticsEntityModel,
    ): Boolean {
        // The token sent is the one captured on the model when it was built, not any current
        // value.
        val request = makeEventRequest(analyticsEntityModel, analyticsEntityModel.token)
        val deferred = CompletableDeferred<Boolean>()

        try {
            // execute() blocks the calling thread, so this must run off the main thread; the
            // response is closed so its connection goes back to the pool.
            OkHttpFactory.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    deferred.complete(true)
                } else {
                    deferred.complete(false)
                }
            }
        } catch (e: Exception) {
            // Network and I/O exceptions are reported as false rather than propagated.
            deferred.complete(false)
        }
        return deferred.await()
    }
}
