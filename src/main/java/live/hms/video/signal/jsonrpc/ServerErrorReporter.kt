/*
 * Forwards a server error to the signal's observer, tagged with the failing method's error action.
 */
package live.hms.video.signal.jsonrpc

import live.hms.video.error.ErrorFactory
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.signal.jsonrpc.models.HMSParams

internal fun JSONRpcSignal.reportServerError(params: HMSParams, method: HMSSignalMethod){
    // The unchecked cast throws ClassCastException if params is any HMSParams other than OnError.
    val e = params as HMSParams.OnError
    observer.onServerError(ErrorFactory.WebsocketMethodErrors.ServerErrors(e.code, method.toErrorAction() , e.message))
}
