/*
 * Turns a whiteboard notification into an HMSWhiteboard by fetching its address and token. It then
 * notifies the update listener of a Start or Stop only when the new state differs from the one
 * last recorded on HmsInteractivityCenter.
 */
package live.hms.video.interactivity

import live.hms.video.error.ErrorFactory
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.whiteboard.HMSWhiteboard
import live.hms.video.whiteboard.HMSWhiteboardUpdate
import live.hms.video.whiteboard.State

internal suspend fun HmsInteractivityCenter.handleWhiteBoardState(
    params: HMSNotifications.WhiteboardInfo,
    isOpen: Boolean,
    isOwner: Boolean,
) {
    val whiteBoardResponse = kotlin.runCatching { getWhiteBoard(params.id.orEmpty()) }

    if (whiteBoardResponse.isSuccess) {
        // A pending local start, flagged by localWhiteBoardstart, makes the state Started even
        // when isOpen is false; a null id or owner becomes an empty string, and a missing addr or
        // token becomes empty in the URL.
        val whiteBoard = HMSWhiteboard(
            id = params.id.orEmpty(),
            title = params.title,
            owner = sdkStore.getPeerByCustomerUserId(params.owner.orEmpty()),
            isOwnedLocally = isOwner,
            url = formatWhiteBoardUrl(
                whiteBoardResponse.getOrNull()?.addr ?: "",
                whiteBoardResponse.getOrNull()?.token ?: "",
            ),
            state = if (localWhiteBoardstart){
                State.Started
            }else{
                if (isOpen) State.Started else State.Stopped
            },
        )

        // The flag is cleared after one use, so only the first notification after a local start is
        // forced to Started.
        if (localWhiteBoardstart) {
            localWhiteBoardstart = false
        }

        // Events fire only on a change, so a second Started notification in a row updates
        // currentWhiteBoard without calling onUpdate again.
        if (whiteBoard.state == State.Started && currentWhiteBoardState != State.Started) {
            whiteBoardUpdateListener?.onUpdate(
                HMSWhiteboardUpdate.Start(whiteBoard)
            )
            currentWhiteBoardState = State.Started
        } else if (whiteBoard.state == State.Stopped && currentWhiteBoardState != State.Stopped) {
            whiteBoardUpdateListener?.onUpdate(
                HMSWhiteboardUpdate.Stop(
                    whiteBoard
                )
            )
            currentWhiteBoardState = State.Stopped
        }
        currentWhiteBoard = whiteBoard
    } else {
        // When the fetch fails, no listener event fires and currentWhiteBoard keeps its old value;
        // the message falls back to fixed text when the exception has none.
        ErrorFactory.GenericErrors.Unknown(
            action = ErrorFactory.Action.WHITEBOARD,
            message = whiteBoardResponse.exceptionOrNull()?.message
                ?: "unable to get white board notification",
            error = whiteBoardResponse.exceptionOrNull(),
        )
    }
}
