package live.hms.video.groups

import com.google.gson.annotations.SerializedName

/**
 * Both the list and its entries are nullable, so callers must handle a missing or sparse groups
 * array.
 */
data class GroupJoinLeaveResponse(
    //note: Please don't throw a null pointer exception when groups array is null.
    @SerializedName("groups")
    val groups: ArrayList<String?>?
)
