package live.hms.video.sdk

import java.util.concurrent.atomic.AtomicReference
import live.hms.video.error.HMSException

/** Starts a call with a result listener and waits for its answer: the error, or null on success. */
fun awaitDone(what: String, call: (HMSActionResultListener) -> Unit): HMSException? {
    // The listener may answer on another thread than the one polling, so the answer sits in an
    // AtomicReference.
    val answer = AtomicReference<Result<Unit>>()
    call(object : HMSActionResultListener {
        override fun onSuccess() = answer.set(Result.success(Unit))
        override fun onError(error: HMSException) = answer.set(Result.failure(error))
    })
    waitFor(what) { answer.get() != null }
    // A success holds Unit, so this returns null then. A failure always holds the HMSException
    // given to onError.
    return answer.get().exceptionOrNull() as HMSException?
}

/** Starts a call with a typed result listener and waits for its answer. */
fun <T> awaitResult(what: String, call: (HmsTypedActionResultListener<T>) -> Unit): Result<T> {
    val answer = AtomicReference<Result<T>>()
    call(object : HmsTypedActionResultListener<T> {
        override fun onSuccess(result: T) = answer.set(Result.success(result))
        override fun onError(error: HMSException) = answer.set(Result.failure(error))
    })
    waitFor(what) { answer.get() != null }
    return answer.get()
}
