package live.hms.video.sdk.models.enums

/**
 * This enum denotes the publish/subscribe mode of the sdk engine:
 * 1. [PUBLISH_AND_SUBSCRIBE]: Enabled both publish and subscribe.
 * 2. [PUSHLISH_ONLY]: Publish only mode in which publishing video/audio is possible but no subscription.
 * 3. [SUBSCRIBE_ONLY]: Subscribe only mode in which tracks can be subscribes, but won't be able to publish.
 * 4. [AUTO]: The mode automatically decides what to do based on the roles allowed.
 */
enum class HMSMode {
    /**
     * The constant names are the identity used by valueOf and name, so reordering or renaming
     * changes them for callers.
     */
    PUBLISH_AND_SUBSCRIBE,
    /**
     * The misspelled name is part of the public enum, so renaming it breaks callers and anything
     * matching the name.
     */
    PUSHLISH_ONLY,
    SUBSCRIBE_ONLY,
    AUTO
}
