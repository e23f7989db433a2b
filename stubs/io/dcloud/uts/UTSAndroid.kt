// Stand-in for the UTS host runtime (io.dcloud.uts), which is not served by any registry.
// The host is given the application (and its page's activity) by init; the modules ask it back.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

object UTSAndroid {
    private var hostContext: Context? = null
    private var hostActivity: Activity? = null
    private var pauseListener: (() -> Unit)? = null
    private var resumeListener: (() -> Unit)? = null

    /** The host's part: hands over the application and tells the modules when an activity pauses or resumes. */
    fun init(application: Application?, activity: Activity? = null) {
        hostContext = application
        hostActivity = activity
        application?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) { pauseListener?.invoke() }
            override fun onActivityResumed(activity: Activity) { resumeListener?.invoke() }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun getAppContext(): Context? = hostContext

    fun getUniActivity(): Activity? = hostActivity

    /** One listener each: a later call replaces the earlier one. */
    fun onAppActivityPause(callback: () -> Unit) {
        pauseListener = callback
    }

    fun onAppActivityResume(callback: () -> Unit) {
        resumeListener = callback
    }

    fun getDispatcher(name: String): Dispatcher = Dispatcher(name == "main")

    /** "main" posts to the main looper; "io" runs on a background thread. */
    class Dispatcher(private val main: Boolean) {
        fun async(task: (param: Any?) -> Unit, param: Any?) {
            if (main) {
                Handler(Looper.getMainLooper()).post { task(param) }
            } else {
                Thread { task(param) }.apply { isDaemon = true }.start()
            }
        }
    }
}
