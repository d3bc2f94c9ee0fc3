/*
 * Enumerates the six states a transport can be in, from Disconnected through Joined to Failed or
 * Reconnecting.
 */
package live.hms.video.transport.models

internal enum class TransportState {
    Disconnected, Connecting, Connected, Joined, Failed, Reconnecting
}
