// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

/** An audio processing module the engine would run on captured audio. */
interface AudioProcessingFactory
