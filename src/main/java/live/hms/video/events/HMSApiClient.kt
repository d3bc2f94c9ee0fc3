package live.hms.video.events

import live.hms.video.utils.HMSAgentOs
import okhttp3.Request

/**
 * Builds the REST requests the SDK makes outside the signalling socket.
 */
object HMSApiClient {

    private const val DEFAULT_LAYOUT_ENDPOINT = "https://api.service.example/v2/layouts/ui"

    /**
     * A GET of the room layout for the token's room and role, authorised with the token as bearer.
     * A null endpoint uses the default one.
     */
    fun makeLayoutRequest(token: String, endpoint: String?, agentOs: HMSAgentOs): Request {
        // The OS name is lowercased into the query; for example, ANDROID gives "?os=android".
        // Because "?" is appended, the endpoint must not carry a query of its own.
        val url = "${endpoint ?: DEFAULT_LAYOUT_ENDPOINT}?os=${agentOs.name.lowercase()}"
        return Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Accept-Type", "application/json")
            .get()
            .build()
    }
}
