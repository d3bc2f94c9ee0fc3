package live.hms.video.sdk

/**
 * Callback result for add sink function
 */
interface HMSAddSinkResultListener : IErrorListener {

    /**
     * Will be called when the layer is set and can send or received data for the set simulcast layer
     * @param currentLayer resolved layer from the sdk
     */
    fun onSuccess(
        currentLayer: String
    )
}
