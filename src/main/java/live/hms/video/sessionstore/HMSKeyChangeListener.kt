package live.hms.video.sessionstore

import com.google.gson.JsonElement

/**
 * Implementations receive a null value when a key has no data, including after it is set to null.
 */
interface HMSKeyChangeListener {
    /**
     * Callback triggered when a key changes
     * @param key the unique namespaced identifier of the update
     * @param value: value of the metadata
     */
    fun onKeyChanged(key: String, value: JsonElement?)

}
