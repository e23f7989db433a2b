/*
 * Runs the HTTP server module end to end under Robolectric, using real sockets on a free port.
 * Each test first registers its routes with getByJs, postByJs, allByJs or serveStaticByJs. It then
 * starts the server through start, which gives back one Calls recorder each for success, fail and
 * complete. Requests go out through send from a worker thread, and each handler answers by passing
 * its request's requestId to sendResponseByJs. The test then checks status, headers and body. stop
 * runs after every test, so a server from one test is not still running when the next test starts.
 */
package uts.sdk.modules.zHttpServer

import app.fenvodex.link.Calls
import app.fenvodex.link.freePort
import app.fenvodex.link.parseObject
import app.fenvodex.link.startHost
import app.fenvodex.link.waitFor
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ZHttpServerTest {
    /**
     * The host context; its filesDir holds the files that the file and static routes serve.
     */
    private val app = startHost()
    /**
     * JUnit makes a new instance for each test method, so each test picks its own free port here.
     */
    private val port = freePort()

    /**
     * Header names arrive lowercased from send, so tests look them up as "content-type", not
     * "Content-Type".
     */
    class Reply(val status: Int, val headers: Map<String, String>, val body: String)

    /** Sends from a worker thread while the main looper, where handlers run, is idled. */
    private fun send(method: String, path: String, body: ByteArray? = null, type: String? = null, chunked: Boolean = false): Reply {
        var reply: Reply? = null
        val thread = Thread {
            val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
            c.requestMethod = method
            if (type != null) c.setRequestProperty("Content-Type", type)
            if (body != null) {
                c.doOutput = true
                // Chunked transfer encoding with 4-byte chunks, so even a short body such as "text
                // in chunks" (14 bytes) is split into several chunks that the server must join.
                if (chunked) c.setChunkedStreamingMode(4)
                c.outputStream.use { it.write(body) }
            }
            // HttpURLConnection throws from inputStream once the status is 400 or higher, so error
            // bodies are read from errorStream; a null errorStream yields "".
            val stream = if (c.responseCode >= 400) c.errorStream else c.inputStream
            // headerFields has a null key for the status line, which is dropped here; repeated
            // values are joined with ", ".
            val headers = c.headerFields.filterKeys { it != null }.map { it.key.lowercase() to it.value.joinToString() }.toMap()
            reply = Reply(c.responseCode, headers, stream?.readBytes()?.toString(Charsets.UTF_8) ?: "")
        }
        thread.start()
        waitFor { !thread.isAlive }
        // If the worker thread threw before setting reply, this fails with a NullPointerException
        // instead of the thread's own exception.
        return reply!!
    }

    /**
     * The list is in the order success, fail, complete, and the tests destructure it in that
     * order; the port parameter lets a test start a second server on another port.
     */
    private fun start(port: Int): List<Calls> {
        val calls = listOf(Calls(), Calls(), Calls())
        startServerByJs(StartServerOptionsJSONObject().apply {
            this.port = port
            success = calls[0].callback
            fail = calls[1].callback
            complete = calls[2].callback
        })
        return calls
    }

    /**
     * The handler receives the HttpRequest as its first argument.
     */
    private fun route(answer: (HttpRequest) -> Unit) = UTSCallback { args -> answer(args[0] as HttpRequest) }

    @After
    fun stop() {
        stopServerByJs()
    }

    @Test
    fun startReportsThePortAndAddressAndStopStopsIt() {
        val (success, _, complete) = start(port)
        val result = success.next() as StartServerResult
        assertEquals(port, result.port)
        // The address is expected to be built from the same local IP that getLocalIPByJs returns,
        // not from 127.0.0.1.
        assertEquals("http://" + getLocalIPByJs() + ":" + port, result.address)
        // complete receives the same object that success received.
        assertEquals(result, complete.next())
        assertTrue(isRunningByJs())
        assertEquals(result.address, getServerAddressByJs())

        val stopped = Calls()
        stopServerByJs(StopServerOptionsJSONObject().apply { this.success = stopped.callback })
        stopped.next()
        assertFalse(isRunningByJs())
        // Once the server is stopped, the address is the empty string.
        assertEquals("", getServerAddressByJs())
    }

    @Test
    fun startAndStopFailWithTheirCodes() {
        start(port)[0].next()
        // A second start on a different port must still fail with 9020001, because one server is
        // already running.
        val (_, fail, complete) = start(freePort())
        val running = fail.next() as HttpServerFail
        assertEquals(9020001, running.errCode)
        assertEquals("服务器已在运行中: ", running.errMsg)
        assertEquals(running, complete.next())

        // After this explicit stop, a second stop reports 9020002 through its fail callback.
        stopServerByJs()
        val notRunning = Calls()
        stopServerByJs(StopServerOptionsJSONObject().apply { this.fail = notRunning.callback })
        assertEquals(9020002, (notRunning.next() as HttpServerFail).errCode)

        // The ServerSocket holds the port, so binding fails with 9020003, and the server must not
        // be left marked as running.
        ServerSocket(port).use {
            assertEquals(9020003, (start(port)[1].next() as HttpServerFail).errCode)
        }
        assertFalse(isRunningByJs())
    }

    @Test
    fun routesAnswerThroughSendResponse() {
        // The response body is built from the query string: "/hello?name=z" reads name "z", giving
        // "GET z".
        getByJs("/hello", route { request ->
            sendResponseByJs(request.requestId, _uO(
                "statusCode" to 201, "contentType" to "text/plain", "headers" to _uO("X-Test" to "yes"),
                "body" to request.method + " " + request.params["name"]
            ))
        })
        val file = File(app.filesDir, "page.txt").apply { writeText("from a file") }
        // Copies every field into a fresh HttpRequestJSONObject, so sendResponseForRequestByJs is
        // tested with a request object rather than an id; the "filePath" option sends that file's
        // contents as the body.
        postByJs("/file", route { request ->
            val again = HttpRequestJSONObject().apply {
                requestId = request.requestId; method = request.method; uri = request.uri; headers = request.headers
                params = request.params; body = request.body; bodyFilePath = request.bodyFilePath; files = request.files
                formData = request.formData; remoteIp = request.remoteIp
            }
            sendResponseForRequestByJs(again, _uO("filePath" to file.path))
        })
        start(port)[0].next()

        val hello = send("GET", "/hello?name=z")
        assertEquals(201, hello.status)
        assertEquals("GET z", hello.body)
        assertEquals("text/plain", hello.headers["content-type"])
        assertEquals("yes", hello.headers["x-test"])
        // This CORS header is expected even though the handler never set it.
        assertEquals("*", hello.headers["access-control-allow-origin"])
        assertEquals("from a file", send("POST", "/file", "x".toByteArray()).body)
    }

    @Test
    fun routingRulesAndErrorAnswers() {
        // allByJs matches any method, so PUT and DELETE both reach it and echo their method.
        allByJs("/any", route { sendResponseByJs(it.requestId, _uO("body" to it.method)) })
        getByJs("/gone", route { sendResponseByJs(it.requestId, _uO("body" to "here")) })
        getByJs("/throws", route { throw IllegalStateException("boom") })
        start(port)[0].next()

        assertEquals("PUT", send("PUT", "/any", "{}".toByteArray(), "application/json").body)
        assertEquals("DELETE", send("DELETE", "/any").body)
        assertEquals("here", send("GET", "/gone").body)
        // The route is removed by its lowercase method; afterwards the path answers 404 with a
        // JSON error naming the method and path.
        removeRouteByJs("get", "/gone")
        val gone = send("GET", "/gone")
        assertEquals(404, gone.status)
        assertEquals("Not Found: GET /gone", parseObject(gone.body)["error"])

        // A handler that throws gives 500, with "handler error: " followed by the exception
        // message.
        val thrown = send("GET", "/throws")
        assertEquals(500, thrown.status)
        assertEquals("handler error: boom", parseObject(thrown.body)["error"])

        // OPTIONS to a path with no route still answers 200 with the CORS allow headers.
        val preflight = send("OPTIONS", "/anything")
        assertEquals(200, preflight.status)
        assertEquals("GET, POST, PUT, DELETE, PATCH, OPTIONS", preflight.headers["access-control-allow-methods"])
        assertEquals("Content-Type, Authorization", preflight.headers["access-control-allow-headers"])
    }

    @Test
    fun uploadsReachTheHandler() {
        // Requests are kept in arrival order, so requests[2] is the third send, the JSON one.
        val requests = ArrayList<HttpRequest>()
        val seen = ArrayList<String>()
        postByJs("/upload", route { request ->
            requests.add(request)
            val file = request.files.firstOrNull()
            if (file != null) seen.add(file.name + "|" + file.fileName + "|" + file.size.toInt() + "|" + File(file.tempFilePath).readText())
            if (request.bodyFilePath != "") seen.add(File(request.bodyFilePath).readText())
            sendResponseByJs(request.requestId, _uO("body" to "ok"))
        })
        start(port)[0].next()

        // One text field "note" and one file part "doc"; "file body" is 9 bytes, hence the
        // expected size 9.
        val multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n" +
            "--XyZ\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n--XyZ--\r\n"
        assertEquals("ok", send("POST", "/upload", multipart.toByteArray(), "multipart/form-data; boundary=XyZ").body)
        assertEquals("doc|a.txt|9|file body", seen[0])
        assertEquals("hello", requests[0].formData["note"])

        // An octet-stream body is expected in the file at bodyFilePath, while the JSON body below
        // arrives as the body string with an empty bodyFilePath.
        send("POST", "/upload", "raw bytes".toByteArray(), "application/octet-stream")
        assertEquals("raw bytes", seen[1])
        send("POST", "/upload", "{\"a\":1}".toByteArray(), "application/json")
        assertEquals("{\"a\":1}", requests[2].body)
        assertEquals("", requests[2].bodyFilePath)
    }

    @Test
    fun chunkedBodiesAreDecoded() {
        val bodies = ArrayList<String>()
        postByJs("/chunked", route { request ->
            bodies.add(if (request.bodyFilePath != "") File(request.bodyFilePath).readText() else request.body)
            sendResponseByJs(request.requestId, _uO("body" to "ok"))
        })
        start(port)[0].next()

        assertEquals("ok", send("POST", "/chunked", "text in chunks".toByteArray(), "text/plain", chunked = true).body)
        assertEquals("ok", send("POST", "/chunked", "bytes in chunks".toByteArray(), "application/octet-stream", chunked = true).body)
        assertEquals(listOf("text in chunks", "bytes in chunks"), bodies)
    }

    @Test
    fun serveStaticStaysInsideItsFolder() {
        val root = File(app.filesDir, "site").apply { mkdirs() }
        File(root, "www").mkdirs()
        File(root, "www/index.html").writeText("index")
        File(root, "www/app.js").writeText("js")
        File(root, "secret.txt").writeText("secret")
        // The prefix is given with a trailing slash, yet "/static" alone serves index.html; an
        // encoded ".." and the look-alike prefix "/staticx" must both get 404.
        serveStaticByJs("static/", File(root, "www").path)
        start(port)[0].next()

        assertEquals("js", send("GET", "/static/app.js").body)
        assertEquals("index", send("GET", "/static").body)
        assertEquals(404, send("GET", "/static/%2e%2e/secret.txt").status)
        assertEquals(404, send("GET", "/staticx/app.js").status)
    }

    @Test
    fun localIpIsPrivateOrLoopback() {
        // Matches loopback or the private ranges 10/8, 192.168/16 and 172.16–172.31.
        assertTrue(Regex("127\\.0\\.0\\.1|10\\..*|192\\.168\\..*|172\\.(1[6-9]|2\\d|3[01])\\..*").matches(getLocalIPByJs()))
    }

    @Test
    fun permissionCallsAnswerAtOnce() {
        val answers = ArrayList<Any?>()
        val callback = UTSCallback { args -> answers.add(args[0]) }
        requestCameraPermissionByJs(callback)
        requestPhotosPermissionByJs(callback)
        requestNotificationPermissionByJs(callback)
        triggerLocalNetworkPermissionByJs()
        // Each request callback must have run with true before its call returned; the local
        // network trigger takes no callback.
        assertEquals(listOf(true, true, true), answers)
    }
}
