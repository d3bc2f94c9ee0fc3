/*
 * Callback that receives a list of peers, with errors from IErrorListener.
 */
package live.hms.video.sdk.listeners

import live.hms.video.sdk.IErrorListener
import live.hms.video.sdk.models.HMSPeer

interface PeerListResultListener : IErrorListener {
    fun onSuccess(result: ArrayList<HMSPeer>)
}
