/*
 * Records whether the video input device check passed; false by default.
 */
package live.hms.video.diagnostics.models

class VideoInputDeviceReport{
    var isPassed: Boolean = false
}
