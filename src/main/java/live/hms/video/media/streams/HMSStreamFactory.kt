/*
 * Creates local WebRTC audio and video tracks from the shared peer connection factory and passes
 * the current video source to the camera capturer, the screen capturer and the plugin manager. The
 * video source is shared state: makeLocalVideoTrack replaces it on every call, and
 * makeLocalVideoCapturer and addPlugin read it. A track must therefore be made before either of
 * those, or the lateinit read throws. The plugin manager is created lazily on the first addPlugin
 * and bound to whichever source exists then; clean discards it so the next addPlugin builds a new
 * one.
 */
package live.hms.video.media.streams

import android.app.Notification
import android.content.Context
import android.content.Intent
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.factories.MediaConstraintsFactory
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.capturers.HMSCapturer
import live.hms.video.media.tracks.HMSScreenCapturer
import live.hms.video.media.tracks.HMSVideoCapturer
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.plugin.video.HMSVideoPluginsManager
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.IdHelper
import org.webrtc.AudioTrack
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.voiceengine.WebRtcAudioUtils

object HMSStreamFactory {
    private const val TAG = "HMSStreamHelper"

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException; screen share
     * checks isInitialized, but the camera capturer and plugin paths do not.
     */
    private lateinit var videoSource: VideoSource
    private var pluginsManager: HMSVideoPluginsManager? = null

    // TODO init the devices
    fun makeLocalAudioTrack(settings: HMSAudioTrackSettings): AudioTrack {
        // These WebRtcAudioUtils setters are static, so enabling the software echo canceller, gain
        // control and noise suppressor applies process-wide, not just to this track.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true)
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true)
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true)

        val audioSource = HMSPeerConnectionFactory.factory.createAudioSource(MediaConstraintsFactory.makeLocalAudioTrackConstraints())
        val audioTrackId = IdHelper.makeAudioMediaStreamTrackId()
        val audioTrack = HMSPeerConnectionFactory.factory.createAudioTrack(audioTrackId, audioSource)
        audioTrack.setVolume(settings.volume)
        HMSLogger.d(TAG, "Initialized local AudioTrack with id=$audioTrackId")
        return audioTrack
    }

    fun makeLocalVideoTrack(isScreenShare: Boolean = false): VideoTrack {
        // Each call overwrites the stored source, so capturers and plugin managers created
        // afterwards attach to the newest track's source.
        videoSource = HMSPeerConnectionFactory.factory.createVideoSource(isScreenShare)
        val videoTrackId = IdHelper.makeVideoMediaStreamTrackId()
        val videoTrack = HMSPeerConnectionFactory.factory.createVideoTrack(videoTrackId, videoSource)
        HMSLogger.d(TAG, "Initialized local VideoTrack with id=$videoTrackId")
        return videoTrack
    }


    internal fun makeLocalVideoCapturer(context: Context, settings: HMSVideoTrackSettings, analyticsEventsService: AnalyticsEventsService): HMSVideoCapturer {
        // Feeds frames into the source from the latest makeLocalVideoTrack call.
        return HMSVideoCapturer(context, videoSource, settings, analyticsEventsService)
    }

    fun makeScreenShareCapturer(context:Context, mediaProjectionPermissionResultData: Intent?, hmsVideoTrackSettings: HMSVideoTrackSettings, screenShareNotification: Notification?, endScreenShare: () -> Unit): HMSCapturer {
        // Screen share can start without a camera track, so a screencast source is created when
        // none exists yet.
        if (!this::videoSource.isInitialized)  {
            // The true argument asks for a screencast source, matching
            // makeLocalVideoTrack(isScreenShare = true).
            videoSource = HMSPeerConnectionFactory.factory.createVideoSource(true)
        }
        return HMSScreenCapturer(context, videoSource, mediaProjectionPermissionResultData, hmsVideoTrackSettings, screenShareNotification, endScreenShare)
    }

    fun addPlugin(plugin: HMSVideoPlugin, resultListener: HMSActionResultListener, inputFrameRate: Int, pluginFrameRate: Int, analyticsEventsService: AnalyticsEventsService) {
        if(pluginsManager == null) {
            HMSLogger.i("HMSVideoPluginsManager", "initializing plugin manager")
            // The manager captures the video source present at this moment and keeps it until
            // clean, even if makeLocalVideoTrack later replaces the source.
            pluginsManager = HMSVideoPluginsManager(
                videoSource,
                analyticsEventsService
            )
            // The input frame rate is applied only when the manager is created; inputFrameRate on
            // later calls is ignored.
            pluginsManager!!.setInputFps(inputFrameRate)
        }

        // Errors are logged and then rethrown, so the caller still receives the HMSException.
        try {
            pluginsManager?.addPlugin(plugin,resultListener, pluginFrameRate)
        } catch (err: HMSException) {
            HMSLogger.i("HMSVideoPluginsManager", " Adding plugin $plugin getting error:" +"$err")
            throw err
        }
    }

    fun removePlugin(plugin: HMSVideoPlugin) {
        try {
            // Does nothing when no manager exists yet or after clean.
            pluginsManager?.removePlugin(plugin)
        } catch (err: HMSException) {
            HMSLogger.i("HMSVideoPluginsManager", " Removing plugin $plugin getting error: $err")
            throw err
        }
    }

    fun getPlugins(): ArrayList<HMSVideoPlugin>? {
        try {
            // Returns null rather than an empty list when no plugin has been added since start or
            // since the last clean.
            return pluginsManager?.getPlugins()
        } catch (err: HMSException) {
            HMSLogger.i("HMSVideoPluginsManager", " List of plugins call giving error: $err")
            throw err
        }
    }

    fun clean() {
        // Clearing the reference lets the next addPlugin build a fresh manager bound to the
        // current video source and input frame rate.
        pluginsManager?.clean()
        pluginsManager = null

    }
}
