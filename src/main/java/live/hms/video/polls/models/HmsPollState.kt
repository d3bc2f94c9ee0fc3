/*
 * Poll states that Gson maps to and from the lowercase names shown.
 */
package live.hms.video.polls.models

import com.google.gson.annotations.SerializedName

enum class HmsPollState {
    @SerializedName("started")
    STARTED,

    @SerializedName("created")
    CREATED,

    @SerializedName("stopped")
    STOPPED;
}
