/*
 * Marker type for parameters sent in data channel requests.
 */
package live.hms.video.media.streams.models

internal interface HMSDataChannelRequestParams
