/*
 * Waits for the reply to a prefer-video request, then returns it as a PreferStateResponse or
 * throws one of two prefer-layer errors, depending on the reply's top-level keys.
 */
package live.hms.video.connection.subscribe.queuemanagement

import com.google.gson.JsonObject
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.ErrorFactory
import live.hms.video.media.streams.models.PreferStateResponse
import live.hms.video.media.streams.models.PreferStateResponseError
import live.hms.video.utils.GsonUtils

internal class DataChannelRequestManagerPreferVideoResponse(
        private val deferredResponse: CompletableDeferred<JsonObject>
) {

    suspend fun await(): PreferStateResponse {
        val responseJson = deferredResponse.await()
        // The result key wins over error. A reply with neither key falls through to
        // PreferLayerFailedUnknownError.
        if (responseJson.has("result")) {
          return  GsonUtils.gson.fromJson(responseJson, PreferStateResponse::class.java)
        } else if (responseJson.has("error")) {
            // The entire reply is parsed into the error model and wrapped in the thrown error.
            val error = GsonUtils
                    .gson
                    .fromJson(responseJson,PreferStateResponseError::class.java)
            throw ErrorFactory.TracksErrors.PreferLayerFailed(error)
        } else {
            throw ErrorFactory.TracksErrors.PreferLayerFailedUnknownError()
        }

    }

}
