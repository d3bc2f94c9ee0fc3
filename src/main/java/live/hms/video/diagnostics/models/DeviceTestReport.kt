/*
 * Groups the audio input, audio output and video input device results.
 */
package live.hms.video.diagnostics.models

class DeviceTestReport{
    val audioInputReport = AudioInputDeviceReport()
    val audioOutputReport = AudioOutputDeviceReport()
    val videoInputReport = VideoInputDeviceReport()
}
