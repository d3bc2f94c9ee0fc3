/*
 * Ordered progress stages of a connectivity check, from STARTING through COMPLETED.
 */
package live.hms.video.diagnostics.models

enum class ConnectivityState{
    STARTING, INIT_FETCHED, SIGNAL_CONNECTED, ICE_ESTABLISHED, MEDIA_CAPTURED, MEDIA_PUBLISHED, COMPLETED
}
