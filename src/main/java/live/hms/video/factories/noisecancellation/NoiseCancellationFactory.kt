/*
 * Builds a NoiseCancellation, loading native processing with the given Context.
 */
package live.hms.video.factories.noisecancellation

import android.content.Context

interface NoiseCancellationFactory {
    fun jniLoad(context: Context) : NoiseCancellation
}
