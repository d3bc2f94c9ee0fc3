/*
 * Tracks which listeners watch which session store keys, and keeps the key list passed to
 * addKeyChangeListener in step with them. Two maps hold the same links in both directions: key to
 * listeners for delivering updates, and listener to keys for removal. One mutex guards both maps
 * during registration, removal and delivery. The suspend calls and listener callbacks run in
 * coroutines launched on scope, outside the lock. Each call sends the full current key list, not
 * only the keys that changed.
 */
package live.hms.video.sessionstore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.utils.HMSCoroutineScope

internal class SessionStoreKeyChangeManager(
    internal val addKeyChangeListener: suspend (List<String>) -> SetMetadataListenerResult,
    private val scope: CoroutineScope = HMSCoroutineScope
) {

    /**
     * A key stays here only while at least one listener watches it, so this map's key set is the
     * list sent to addKeyChangeListener.
     */
    private val keyToListenersMap = mutableMapOf<String, Set<HMSKeyChangeListener>>()
    private val listenerToKeysMap = mutableMapOf<HMSKeyChangeListener, List<String>>()
    private val keyChangeMutex = Mutex()

    // when adding a new listener:
    // if state already has keys needed by the SDK keyChangeListeners, nothing to set here.
    // else call addKeyChangeListener.
    suspend fun setKeyChangeListener(
        forKeys: List<String>,
        keyChangeListener: HMSKeyChangeListener,
        hmsActionResultListener: HMSActionResultListener
    ) {

        // Example: with key a already watched, registering for [a] makes no call and succeeds at
        // once, while registering for [a, b] launches a call with [a, b].
        val containsAllKeys = keyChangeMutex.withLock {
            val doesStateContainAllRequiredKeys = keyToListenersMap.keys.containsAll(forKeys)

            // Registering the same listener again adds the new keys to the ones it already has,
            // so a removal drops it from all of them.
            listenerToKeysMap[keyChangeListener] = (listenerToKeysMap[keyChangeListener].orEmpty() + forKeys).distinct()

            forKeys.forEach { key ->
                keyToListenersMap[key] = keyToListenersMap[key]?.plus(keyChangeListener) ?: setOf(keyChangeListener)
            }

            val updatedKeysSet = keyToListenersMap.keys.toList()

            if (!doesStateContainAllRequiredKeys) {
                scope.launch {
                    try {
                        addKeyChangeListener(updatedKeysSet)
                        hmsActionResultListener.onSuccess()
                    } catch (ex: HMSException) {
                        hmsActionResultListener.onError(ex)
                    }
                }
            }
            doesStateContainAllRequiredKeys
        }

        // onSuccess runs after the lock is released, so a callback that calls back into this
        // manager does not block on the non-reentrant mutex.
        if (containsAllKeys) {
            hmsActionResultListener.onSuccess()
        }

    }

    // when removing a listener:
    // call addKeyChangeListener with the final list
    suspend fun removeKeyChangeListener(
        listener: HMSKeyChangeListener,
        hmsActionResultListener: HMSActionResultListener? = null
    ): Job = keyChangeMutex.withLock {
        listenerToKeysMap.remove(listener)?.forEach { key ->
            keyToListenersMap[key]
                ?.minus(listener)
                ?.let { newListeners ->
                    if (newListeners.isNotEmpty()) {
                        keyToListenersMap[key] = newListeners
                    } else {
                        keyToListenersMap.remove(key)
                    }
                }
        }

        val updatedKeysSet = keyToListenersMap.keys.toList()
        // The call is launched even when the listener was not registered, and the returned Job
        // lets callers wait for it.
        scope.launch {
            try {
                addKeyChangeListener(updatedKeysSet)
                hmsActionResultListener?.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener?.onError(ex)
            }
        }
    }

    suspend fun sendKeyChangeUpdates(updates: List<SessionMetadataResult>) =
        keyChangeMutex.withLock {
            updates.forEach { result ->
                keyToListenersMap[result.key]?.forEach { listener ->
                    scope.launch {
                        // A JSON null value reaches listeners as a Kotlin null.
                        if (result.data != null && result.data.isJsonNull) {
                            listener.onKeyChanged(result.key, null)
                        } else {
                            listener.onKeyChanged(result.key, result.data)
                        }
                    }
                }
            }
        }
}
