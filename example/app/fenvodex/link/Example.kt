/*
 * Runs the app's native modules end to end under Robolectric, calling their ByJs entries in the
 * order the JavaScript layer would and printing each result. Synchronous entries are printed from
 * their return values. Asynchronous ones answer through a UTSCallback on the main looper. Before
 * each such call, pending is set to the number of answers awaited. pump() then idles the looper
 * until answer() has brought pending back to zero, or 5 s have passed.
 */
package app.fenvodex.link

import android.os.Looper
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.dKeepLive.KeepLiveByJs
import uts.sdk.modules.fenvodexShareExtension.isShareBridgeAvailableByJs
import uts.sdk.modules.zFilePreview.FilePreviewOptionsJSONObject
import uts.sdk.modules.zFilePreview.openNativePreviewByJs
import uts.sdk.modules.zHttpClient.computeFileSha256NativeByJs
import uts.sdk.modules.zHttpServer.HttpRequest
import uts.sdk.modules.zHttpServer.HttpServerFail
import uts.sdk.modules.zHttpServer.StartServerOptionsJSONObject
import uts.sdk.modules.zHttpServer.StartServerResult
import uts.sdk.modules.zHttpServer.getByJs
import uts.sdk.modules.zHttpServer.sendResponseByJs
import uts.sdk.modules.zHttpServer.startServerByJs
import uts.sdk.modules.zHttpServer.stopServerByJs
import uts.sdk.modules.zUdpDiscovery.UdpStartOptionsJSONObject
import uts.sdk.modules.zUdpDiscovery.getLanInterfacesByJs
import uts.sdk.modules.zUdpDiscovery.isUdpRunningByJs
import uts.sdk.modules.zUdpDiscovery.startUdpListenerByJs
import uts.sdk.modules.zUdpDiscovery.stopUdpListenerByJs
import uts.sdk.modules.zWifiHotspot.HotspotStartResult
import uts.sdk.modules.zWifiHotspot.startNativeHotspotByJs
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.time.Duration

/**
 * The start: does the host's part under Robolectric (hands the application to the host stand-in),
 * then calls each module's ...ByJs entries as the JavaScript layer would and prints what comes back.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Number of callback answers still awaited; set before each asynchronous call, lowered by
     * answer(), read by pump().
     */
    private var pending = 0

    /** Runs the main looper, where the modules answer, until every awaited answer is in. */
    private fun pump() {
        // Wall-clock deadline, so a module that never answers costs at most 5 s instead of hanging
        // the run.
        val end = System.currentTimeMillis() + 5000
        while (pending > 0 && System.currentTimeMillis() < end) {
            // idleFor moves Robolectric's clock 50 ms and runs the main-looper tasks that fall
            // due, which is where module callbacks are delivered; the short sleep gives module
            // worker threads real time to post them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        if (pending > 0) println("  (no answer within 5 s)")
    }

    /**
     * Both success and fail use a callback from here, so whichever of them fires counts as the one
     * answer and ends pump().
     */
    private fun answer(label: String) = UTSCallback { args ->
        println(label + ": " + args.joinToString { describe(it) })
        pending--
    }

    /**
     * Result types whose toString() would not show their fields are printed field by field;
     * anything else falls back to toString().
     */
    private fun describe(value: Any?): String = when (value) {
        is StartServerResult -> "port=${value.port} address=${value.address}"
        is HttpServerFail -> "errCode=${value.errCode} errMsg=${value.errMsg}"
        is HotspotStartResult -> "success=${value.success} message=${value.message} ssid=${value.ssid}"
        else -> value.toString()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        UTSAndroid.init(app)

        // ServerSocket(0) lets the system pick an unused port; use closes the socket at once so
        // the HTTP server can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // The route is registered before the server starts; the handler replies to the request
        // with the same requestId, sending a JSON body as text.
        getByJs("/api/v1/info", UTSCallback { args ->
            sendResponseByJs((args[0] as HttpRequest).requestId, _uO("body" to JSON.stringify(_uO("name" to "example", "platform" to "android"))))
        })
        pending = 1
        startServerByJs(StartServerOptionsJSONObject().apply { this.port = port; success = answer("startServer"); fail = answer("startServer failed") })
        pump()
        var body = ""
        // The request runs on its own thread because the server delivers it to the handler on the
        // main looper, which only advances when this thread idles it.
        val request = Thread { body = URL("http://127.0.0.1:$port/api/v1/info").readText() }.apply { start() }
        // Keeps running main-looper tasks until the request thread ends, so the handler posted for
        // this request can run and send its response.
        while (request.isAlive) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        println("GET /api/v1/info: $body")
        stopServerByJs()

        // The same file is hashed here and previewed further down.
        val file = File(app.filesDir, "example.txt").apply { writeText("hello") }
        pending = 1
        computeFileSha256NativeByJs(file.path, answer("computeFileSha256"))
        pump()

        println("getLanInterfaces: " + getLanInterfacesByJs())
        // A second free port for the UDP listener, found the same way as the HTTP port.
        val udp = UdpStartOptionsJSONObject().apply { this.port = ServerSocket(0).use { it.localPort }; respondTo = _uA("probe"); advert = "example" }
        // Start and the running check are both synchronous, so running is read straight after the
        // start call returns.
        println("startUdpListener: " + startUdpListenerByJs(udp) + ", running: " + isUdpRunningByJs())
        stopUdpListenerByJs()
        println("after stopUdpListener, running: " + isUdpRunningByJs())

        val keepLive = KeepLiveByJs()
        keepLive.setTitleByJs("Example")
        keepLive.registerByJs()
        println("KeepLive registered, running: " + keepLive.isRunningByJs())

        // Preview answers synchronously with a result object instead of a callback.
        val preview = openNativePreviewByJs(FilePreviewOptionsJSONObject().apply { filePath = file.path })
        println("openNativePreview: success=${preview.success} errMsg=${preview.errMsg}")

        pending = 1
        startNativeHotspotByJs(answer("startNativeHotspot"))
        pump()

        println("isShareBridgeAvailable: " + isShareBridgeAvailableByJs())
    }
}
