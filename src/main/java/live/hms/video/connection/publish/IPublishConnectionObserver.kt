/*
 * Callback contract through which the publish connection reports events needing renegotiation.
 */
package live.hms.video.connection.publish

import live.hms.video.connection.IConnectionObserver

interface IPublishConnectionObserver : IConnectionObserver {

    /**
     * Invoked from a coroutine; the first native renegotiation event is skipped beforehand.
     */
    suspend fun onRenegotiationNeeded()

}
