package live.hms.video.sdk

/**
 * Marks an API as unstable.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Unstable(val message: String = "This API is unstable and may not do what it implies. Please wait for a stable version.")
