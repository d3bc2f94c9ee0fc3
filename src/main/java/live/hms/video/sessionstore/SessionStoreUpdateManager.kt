/*
 * Forwards a session store metadata change notification's values to the store's session store, if
 * one exists.
 */
package live.hms.video.sessionstore

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.IManager
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

class SessionStoreUpdateManager(
    override val store: SDKStore
) : IManager<HMSNotifications.OnSessionStoreMetadataChange> {
    override fun manage(params: HMSNotifications.OnSessionStoreMetadataChange): List<SDKUpdate> {
        store.hmsSessionStore?.sendKeyChangeUpdates(updates = params.values)

        // Always yields no SDK updates.
        return listOf()
    }
}
