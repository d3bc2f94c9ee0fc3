package live.hms.video.error

import live.hms.video.events.IAnalyticsPropertiesProvider

/**
 * The one error type of the SDK; [ErrorFactory] builds every instance. The code tells the kind of
 * failure (see [ErrorFactory]); isTerminal tells whether the SDK gave up on it.
 */
class HMSException(
    val code: Int,
    val name: String,
    val action: String,
    message: String,
    var description: String,
    cause: Throwable? = null,
    var isTerminal: Boolean = true,
    val params: HashMap<String, Any> = HashMap()
) : Exception(message, cause), IAnalyticsPropertiesProvider {

    override fun toAnalyticsProperties(): HashMap<String, Any> {
        // Starts from a copy of params, so the fixed keys override any params entry of the same
        // name and params itself is left unchanged.
        return HashMap(params).apply {
            put("error_code", code)
            put("error_name", name)
            put("action", action)
            // Exception.message can be null, in which case the map gets an empty string.
            put("error_message", message ?: "")
            put("error_description", description)
            put("is_terminal", isTerminal)
        }
    }

    override fun toString(): String {
        return "HMSException(code=$code, name=$name, action=$action, description=$description, isTerminal=$isTerminal)"
    }
}
