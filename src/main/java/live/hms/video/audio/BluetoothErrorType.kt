package live.hms.video.audio

/**
 * Why a Bluetooth audio device can't be used: the permission it needs is not granted
 * (BLUETOOTH before Android 12, BLUETOOTH_CONNECT from Android 12).
 */
enum class BluetoothErrorType {
    /**
     * Returned only below Android 12, when BLUETOOTH is not granted.
     */
    NO_BLUETOOTH_PERMISSON,
    NO_BLUETOOTH_CONNECT_PERMISSION
}
