/*
 * Four levels, none, low, medium and high, whose ordinals rise in that order.
 */
package live.hms.video.sdk.models

enum class Layer {
    none,
    low,
    medium,
    high
}
