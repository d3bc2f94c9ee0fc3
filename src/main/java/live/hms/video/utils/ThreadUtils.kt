/*
 * Asserts that code runs on the main looper's thread, and formats the current thread's name and
 * id.
 */
package live.hms.video.utils

import android.os.Looper

object ThreadUtils {

    fun checkIsOnMainThread() {
        // check throws IllegalStateException when called from any other thread.
        check(Thread.currentThread() == Looper.getMainLooper().thread) { "Not on main thread!" }
    }

    @JvmStatic
    fun getThreadInfo(): String {
        return "@[name=" + Thread.currentThread()
            .name + ", id=" + Thread.currentThread().id + "]"
    }
}
