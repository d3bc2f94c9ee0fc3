/*
 * String constants naming the two message types: chat and plugin.
 */
package live.hms.video.sdk.models.enums

object HMSMessageType {
    const val CHAT = "chat"
    const val PLUGIN = "plugin"
}
