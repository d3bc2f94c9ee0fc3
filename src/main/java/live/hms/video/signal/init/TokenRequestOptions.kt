/*
 * Holds an optional endpoint for token requests, where null means none was given.
 */
package live.hms.video.signal.init

data class TokenRequestOptions(
    val endpoint : String?
)
