/*
 * Reports completion with no payload, or failure through the inherited onError.
 */
package live.hms.video.sdk

interface HMSActionResultListener : IErrorListener {
    fun onSuccess()
}
