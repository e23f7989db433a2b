package app.fenvodex.link

import android.app.Activity
import android.app.Application
import android.os.Looper
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/** Does the host's part for a test: hands the application (and an activity) to the stand-in. */
fun startHost(activity: Activity? = null): Application {
    val app = RuntimeEnvironment.getApplication()
    UTSAndroid.init(app, activity)
    return app
}

/** Idles the main looper, where the modules post their callbacks, until done() holds. */
fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }

fun parseObject(text: Any?): UTSJSONObject = JSON.parse(text as String) as UTSJSONObject

/** A JS callback that records its calls; next() waits for the first argument of the next one. */
class Calls {
    private val queue = LinkedBlockingQueue<List<Any?>>()
    val callback = UTSCallback { args -> queue.put(args.toList()) }

    fun next(timeoutMs: Long = 10000): Any? {
        waitFor(timeoutMs) { queue.isNotEmpty() }
        return queue.take().firstOrNull()
    }

    fun isEmpty(): Boolean = queue.isEmpty()
}
