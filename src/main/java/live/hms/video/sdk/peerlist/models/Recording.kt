/*
 * Groups the sfu, browser and hls statuses Gson reads from nested JSON objects; each is nullable.
 */
package live.hms.video.sdk.peerlist.models

import com.google.gson.annotations.SerializedName

data class Recording(@SerializedName("sfu") val sfu: Sfu?,
                     @SerializedName("browser") val browser: Browser?,
                     @SerializedName("hls") val hls: Hls?)
