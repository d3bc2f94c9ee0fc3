package live.hms.video.sessionstore

import com.google.gson.JsonElement
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSessionMetadataListener
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSCoroutineScope

class HmsSessionStore internal constructor(
    private val changeSessionStore:
    suspend (key: String, data: JsonElement?) -> SetSessionMetadataResult,
    private val getSessionStoreData: (suspend (String) -> SessionMetadataResult),
    addKeyChangeListener: (suspend (List<String>) -> SetMetadataListenerResult),
    private val sessionStoreKeyChangeManager: SessionStoreKeyChangeManager = SessionStoreKeyChangeManager(
        addKeyChangeListener = addKeyChangeListener
    )
) {
    /**
     * Work runs on HMSCoroutineScope, so the listener is called asynchronously and never before
     * this method returns.
     */
    fun get(key: String = "default", hmsSessionMetadataListener: HMSSessionMetadataListener) {
        HMSCoroutineScope.launch {
            try {
                val data = getSessionStoreData(key).data
                // A stored JSON null is reported as a Kotlin null, so callers see one form for an
                // empty key.
                val actualResult = if(data?.isJsonNull == true) null else data
                hmsSessionMetadataListener.onSuccess(actualResult)
            } catch (error: HMSException) {
                hmsSessionMetadataListener.onError(error)
            }
        }
    }

    fun set(data: Any?, key: String, hmsActionResultListener: HMSActionResultListener) {
        HMSCoroutineScope.launch {
            // A null value is sent as null, not serialised, so setting null clears the key.
            val finalData = data?.let {
                GsonUtils.gson.toJsonTree(it)
            }
            try {
                        // Only an HMSException is caught here, so any other failure from the store
                        // call ends this coroutine without calling the listener.
                        val sessionStoreData = changeSessionStore(key, finalData)
                        // Local listeners are notified from the values just written rather than
                        // waiting for the server echo; updatedAt is 0 and updatedByPeerId is null
                        // because neither is known here.
                        sendKeyChangeUpdates(
                            listOf(
                                SessionMetadataResult(
                                    changeVersion = sessionStoreData.changeVersion,
                                    data = finalData,
                                    version = sessionStoreData.version,
                                    key = key,
                                    updatedAt = 0L,
                                    updatedByPeerId = null
                                )
                            )
                        )

                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    /**
     * Dispatch is launched separately, so the caller does not wait for listeners to finish.
     */
    internal fun sendKeyChangeUpdates(updates: List<SessionMetadataResult>) =  HMSCoroutineScope.launch {
        sessionStoreKeyChangeManager.sendKeyChangeUpdates(updates)
    }

    /**
     *
     * @param [forKeys] the list of namespaced keys you want updates for
     * @param [keyChangeListener] a callback for when key value changes
     * @param [hmsActionResultListener], will be used for calling the API to
     * the backend and returning if the API call was a success or error
     */
    fun addKeyChangeListener(
        forKeys: List<String>,
        keyChangeListener: HMSKeyChangeListener,
        hmsActionResultListener: HMSActionResultListener
    ) {
        // Registration is async, so updates sent before it completes may not reach this listener.
        HMSCoroutineScope.launch {
            sessionStoreKeyChangeManager.setKeyChangeListener(forKeys, keyChangeListener, hmsActionResultListener)
        }
    }

    /**
     * removes the key change listener passed as the argument
     * @param [listener] a callback for when key value changes
     * @param [hmsActionResultListener], will be used for calling the API to
     * the backend and returning if the API call was a success or error
     */
    fun removeKeyChangeListener(
        listener: HMSKeyChangeListener,
        hmsActionResultListener: HMSActionResultListener? = null
    ) = HMSCoroutineScope.launch {
        // The result listener is optional; with null, the removal outcome is not reported.
        sessionStoreKeyChangeManager.removeKeyChangeListener(listener, hmsActionResultListener)
    }

}
