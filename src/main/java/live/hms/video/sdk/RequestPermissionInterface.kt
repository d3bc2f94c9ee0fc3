package live.hms.video.sdk

/**
 * Interface through which the SDK asks the app to request the permissions it needs.
 */
interface RequestPermissionInterface {
    /**
     * This function is called when permissions are required for later use,
     * These could be either audio,video or both, or it could be any other required permissions
     * @param permissions list of permissions which are needed to be granted by user
     */
    fun onPermissionsRequested(permissions: List<String>) { }
}
