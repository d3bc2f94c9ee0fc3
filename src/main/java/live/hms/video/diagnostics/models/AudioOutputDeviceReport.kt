/*
 * Records whether the audio output device check passed; false by default.
 */
package live.hms.video.diagnostics.models

class AudioOutputDeviceReport{
    var isPassed: Boolean = false
}
