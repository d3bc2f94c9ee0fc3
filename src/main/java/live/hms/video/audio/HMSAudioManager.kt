/*
 * Manages a voice call's audio focus, mode and output on Android. start builds a focus request for
 * voice-communication speech, requests focus, switches the mode, then picks an output from the
 * connected devices and reports the choice. stop abandons that same request and resets the mode
 * and speakerphone. focusRequest doubles as the started flag, so a second start is ignored until
 * stop clears it. Focus changes fan out to a copy-on-write set, so callbacks may be added or
 * removed while a change is being dispatched.
 */
package live.hms.video.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds the call's audio over Android's [AudioManager]: between [start] and [stop] the mode is
 * MODE_IN_COMMUNICATION and audio focus is held, and focus changes go to the added callbacks.
 */
class HMSAudioManager(private val context: Context) {

    enum class AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val focusCallbacks = CopyOnWriteArraySet<AudioManagerFocusChangeCallbacks>()
    private var focusRequest: AudioFocusRequest? = null

    fun addAudioFocusChangeCallback(callback: AudioManagerFocusChangeCallbacks) {
        focusCallbacks.add(callback)
    }

    fun removeAudioFocusChangeCallback(callback: AudioManagerFocusChangeCallbacks) {
        focusCallbacks.remove(callback)
    }

    /**
     * Takes focus and picks the output: a Bluetooth or wired headset when one is connected, else
     * the speaker. A connected Bluetooth device without its permission is reported to
     * [onBluetoothError]. Calling it again while started does nothing.
     */
    fun start(
        onBluetoothError: (BluetoothErrorType) -> Unit,
        onAudioDeviceChanged: (AudioDevice, Set<AudioDevice>) -> Unit
    ) {
        // A non-null request means start already ran, so onAudioDeviceChanged is not called again
        // either.
        if (focusRequest != null) return
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener { change ->
                val event = AudioChangeEvent.from(change)
                focusCallbacks.forEach { it.onAudioFocusChange(event) }
            }
            .build()
        focusRequest = request
        audioManager.requestAudioFocus(request)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        val available = availableDevices()
        if (AudioDevice.BLUETOOTH in available) {
            BluetoothPermissionHandler().hasBluetoothError(context)?.let(onBluetoothError)
        }
        // Bluetooth ranks above a wired headset. With a wired headset plugged in, available is
        // {WIRED_HEADSET, SPEAKER_PHONE, …} and WIRED_HEADSET is picked. With neither headset type
        // present, the elvis falls back to SPEAKER_PHONE.
        val selected = listOf(AudioDevice.BLUETOOTH, AudioDevice.WIRED_HEADSET).firstOrNull { it in available }
            ?: AudioDevice.SPEAKER_PHONE
        // Speakerphone is on only for the speaker choice, so choosing a headset turns it off.
        audioManager.isSpeakerphoneOn = selected == AudioDevice.SPEAKER_PHONE
        onAudioDeviceChanged(selected, available)
    }

    fun stop() {
        // Abandoning takes the same request object that was granted. Clearing it afterwards lets a
        // later start run again.
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
    }

    /**
     * Output types not listed here are dropped, and SCO and A2DP both count as BLUETOOTH, which
     * the set collapses. SPEAKER_PHONE is always added, so the fallback chosen in start is always
     * a member of the reported set.
     */
    private fun availableDevices(): Set<AudioDevice> =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull {
            when (it.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> AudioDevice.BLUETOOTH
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioDevice.WIRED_HEADSET
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDevice.EARPIECE
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDevice.SPEAKER_PHONE
                else -> null
            }
        }.toSet() + AudioDevice.SPEAKER_PHONE
}
