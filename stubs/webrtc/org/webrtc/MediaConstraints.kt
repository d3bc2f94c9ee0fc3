// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

/** Kept as given; the stand-in's offers and answers do not depend on them. */
class MediaConstraints {
    class KeyValuePair(val key: String, val value: String) {
        override fun toString(): String = "$key: $value"
    }

    val mandatory: MutableList<KeyValuePair> = ArrayList()
    val optional: MutableList<KeyValuePair> = ArrayList()

    override fun toString(): String = "mandatory: $mandatory, optional: $optional"
}
