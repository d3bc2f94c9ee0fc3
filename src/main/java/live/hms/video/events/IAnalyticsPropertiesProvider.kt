/*
 * Turns an object into a key-value map of analytics event properties.
 */
package live.hms.video.events

interface IAnalyticsPropertiesProvider {
    fun toAnalyticsProperties(): HashMap<String, Any>
}
