// Stand-in for Anko's async helpers (org.jetbrains.anko: doAsync, AnkoAsyncContext, uiThread).
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

private fun alive(ref: Any?) =
    ref != null && !(ref is Activity && ref.isFinishing) && !(ref is Fragment && ref.activity == null)

/** Runs task on a background thread; a failure is printed, not rethrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}

/** Runs f on the main thread with the receiver, unless it is gone or finishing. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    // Anko's generic uiThread checks only that the reference lives; here a finishing Activity or
    // detached Fragment also returns false.
    if (!alive(weakRef.get())) return false
    val run = Runnable { weakRef.get()?.let { if (alive(it)) f(it) } }
    if (Looper.myLooper() == Looper.getMainLooper()) run.run() else Handler(Looper.getMainLooper()).post(run)
    return true
}
