/*
 * Holds two values, Started and Stopped, and HMSWhiteboard defaults its state to Stopped.
 */
package live.hms.video.whiteboard

enum class State {
    Started,
    Stopped
}
