/*
 * Records whether the audio input device check passed; false by default.
 */
package live.hms.video.diagnostics.models

class AudioInputDeviceReport {
    var isPassed: Boolean = false
}
