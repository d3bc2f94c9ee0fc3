package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.SDKUpdate

/**
 * A manager turns a notification into a list of [SDKUpdate]s.
 */
internal interface IManager<NotificationParamsType> {

    /**
     * Shared state that a manager reads and mutates.
     */
    val store: SDKStore
    /**
     * Returns the events to dispatch; an empty list means nothing changed.
     */
    fun manage(params: NotificationParamsType) : List<SDKUpdate>
}
