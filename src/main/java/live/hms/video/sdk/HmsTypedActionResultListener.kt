package live.hms.video.sdk

/**
 * Callback result for a typed function result
 */
interface HmsTypedActionResultListener<T>: IErrorListener {

    /**
     * Will be called after the function is successful
     * @param result denoting the success result with type
     */
    fun onSuccess(
        result: T
    )

}
