/*
 * Collects peer, room and session details into one AnalyticsPeer, together with a token and
 * websocket URL, for offline analytics. The update methods ignore null input, joined clears any
 * earlier leave time, and close drops only the token and URL while keeping the peer record.
 */
package live.hms.video.sdk

import java.io.Closeable
import live.hms.video.database.entity.AnalyticsPeer
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoom

/**
 * Container for things that go into [AnalyticsPeer] and
 * are always necessary at the time of sending data
 */
internal class OfflineAnalyticsPeerInfo : Closeable {
    var token: String? = null
        private set

    var analyticsPeer: AnalyticsPeer = AnalyticsPeer()
        private set

    var websocketUrl: String? = null

    override fun close() {
        websocketUrl = null
        token = null
    }

    fun updateTemplateId(template: String) {
        analyticsPeer.templateId = template
    }

    fun joined(time: Long = System.currentTimeMillis()) {
        // Clearing leftAt lets a rejoin start a fresh period instead of keeping the old leave
        // time.
        analyticsPeer.leftAt = null
        analyticsPeer.joinedAt = time
    }

    fun leave(time: Long = System.currentTimeMillis()) {
        analyticsPeer.leftAt = time
    }

    fun updateWithToken(token: String?) {
        // A null token keeps the previous one.
        token?.let { this.token = it }
    }

    fun updateWithRoom(hmsRoom: HMSRoom?) {
        hmsRoom?.let {
            analyticsPeer.sessionId = it.sessionId
            analyticsPeer.sessionStartedAt = it.startedAt
            analyticsPeer.roomName = it.name
        }
    }

    fun updateWithPeer(hmsPeer: HMSPeer?) {
        hmsPeer?.let {
            analyticsPeer.peerId = it.peerID
            analyticsPeer.role = it.hmsRole.name
            analyticsPeer.userData = it.metadata
            analyticsPeer.userName = it.name
        }
    }


}
