/*
 * Marker type shared by data channel replies, both success and error.
 */
package live.hms.video.media.streams.models

internal interface HMSDataChannelResponse
