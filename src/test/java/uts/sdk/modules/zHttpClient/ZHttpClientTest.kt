/*
 * Tests the zHttpClient entries against the project's own HTTP server on a free localhost port.
 * receiver() registers a POST handler for /in and starts the server, waiting for its success
 * callback. Each request arrives as an HttpRequest whose body is saved at bodyFilePath and is
 * answered with sendResponseByJs. Asynchronous client entries answer with JSON text, which call()
 * parses. The transfer test uploads a file in slices, the first encrypted with key, then decrypts
 * and verifies every received body and merges them against the hash of the whole file.
 */
package uts.sdk.modules.zHttpClient

import android.util.Base64
import app.fenvodex.link.Calls
import app.fenvodex.link.freePort
import app.fenvodex.link.parseObject
import app.fenvodex.link.startHost
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.zHttpServer.HttpRequest
import uts.sdk.modules.zHttpServer.StartServerOptionsJSONObject
import uts.sdk.modules.zHttpServer.postByJs
import uts.sdk.modules.zHttpServer.sendResponseByJs
import uts.sdk.modules.zHttpServer.startServerByJs
import uts.sdk.modules.zHttpServer.stopServerByJs
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ZHttpClientTest {
    private val app = startHost()
    private val port = freePort()
    /**
     * Fixed 32-byte key with byte values 0 to 31, Base64 on one line.
     */
    private val key = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)
    /**
     * A new instance per test, so the header one test adds does not leak into another.
     */
    private val octets = _uO("Content-Type" to "application/octet-stream")
    /**
     * 5000 bytes cycling through 0 to 250, so the slices of the transfer differ from each other.
     */
    private val bytes = ByteArray(5000) { (it % 251).toByte() }
    /**
     * Requests in order of arrival; the transfer test destructures them as first and second chunk.
     */
    private val received = ArrayList<HttpRequest>()

    /**
     * Lower-case hex, as compared with the module's chunk hashes.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /** The receiving app: the project's own server, which hands each request to [answer]. */
    private fun receiver(answer: (HttpRequest) -> UTSJSONObject) {
        postByJs("/in", UTSCallback { args -> (args[0] as HttpRequest).let { sendResponseByJs(it.requestId, answer(it)) } })
        val started = Calls()
        startServerByJs(StartServerOptionsJSONObject().apply { port = this@ZHttpClientTest.port; success = started.callback })
        // Waits for the server's success answer so uploads do not start before it listens.
        started.next()
    }

    /** Starts a receiver that keeps each request in [received]; returns a file of [bytes] to upload. */
    private fun source(): File {
        receiver { received.add(it); _uO("body" to "{}") }
        return File(app.filesDir, "source.bin").apply { writeBytes(bytes) }
    }

    private fun chunk(source: File, offset: Int, length: Int) = _uO("url" to "http://127.0.0.1:$port/in",
        "filePath" to "file://" + source.path, "offset" to offset, "length" to length, "headers" to octets)

    /**
     * Runs an entry with a recording callback, waits for its first argument and parses it as a
     * JSON object.
     */
    private fun call(start: (UTSCallback) -> Unit): UTSJSONObject {
        val calls = Calls()
        start(calls.callback)
        return parseObject(calls.next())
    }

    @After
    fun stop() {
        stopServerByJs()
    }

    @Test
    fun computeFileSha256MatchesTheJdk() {
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val file = File(app.filesDir, "a.bin").apply { writeBytes(bytes) }
        val result = call { computeFileSha256NativeByJs("file://" + file.path, it) }
        assertEquals(true, result["success"])
        assertEquals(sha256(bytes), result["sha256"])
    }

    @Test
    fun uploadBinaryPostsTheDecodedBytesWithTheHeaders() {
        receiver { request ->
            val got = File(request.bodyFilePath).readText()
            // A body of "deny" gives 403; any other body is echoed back with the x-name header.
            if (got == "deny") _uO("statusCode" to 403, "body" to "denied")
            else _uO("body" to JSON.stringify(_uO("got" to got, "name" to request.headers["x-name"])))
        }
        val url = "http://127.0.0.1:$port/in"
        // Sent as X-Name but read on the server as x-name, so the server's header keys come in
        // lower case.
        octets["X-Name"] = "n1"
        val ok = call { uploadBinaryNativeByJs(url, b64("hello".toByteArray()), octets, it) }
        assertEquals(true, ok["success"])
        assertEquals(200, ok["statusCode"])
        assertEquals("{\"got\":\"hello\",\"name\":\"n1\"}", ok["data"])

        val denied = call { uploadBinaryNativeByJs(url, b64("deny".toByteArray()), octets, it) }
        assertEquals(false, denied["success"])
        assertEquals(403, denied["statusCode"])
        // On a non-2xx status the client reports failure, with the response body as message.
        assertEquals("denied", denied["message"])
    }

    @Test
    fun aWholeTransferUploadsDecryptsAndMerges() {
        val source = source()
        // Two slices, bytes 0 to 2999 and 3000 to 4999; only the first gets aesKeyBase64, so only
        // it is encrypted.
        val pieces = listOf(0 until 3000, 3000 until 5000)
        for ((i, range) in pieces.withIndex()) {
            val options = chunk(source, range.first, range.count())
            if (i == 0) options["aesKeyBase64"] = key
            val sent = call { uploadFileChunkNativeByJs(options, it) }
            assertEquals(true, sent["success"])
            // chunkSha256 is the hash of the plain slice, even for the encrypted one.
            assertEquals(sha256(bytes.sliceArray(range)), sent["chunkSha256"])
        }
        val (secret, plain) = received
        assertEquals("true", secret.headers["x-e2e-encrypted"])
        // The encrypted body is 16 bytes longer than the 3000 plain bytes.
        assertEquals(3016L, File(secret.bodyFilePath).length())
        assertArrayEquals(bytes.sliceArray(3000 until 5000), File(plain.bodyFilePath).readBytes())
        assertEquals(null, plain.headers["x-e2e-iv"])

        val chunks = received.mapIndexed { i, request ->
            val out = File(app.filesDir, "chunks/$i").path
            val opened = call {
                // The plain chunk has no x-e2e-iv header, so it is passed with a null IV and still
                // verifies below.
                decryptAndVerifyChunkByJs(_uO("tempPath" to request.bodyFilePath, "outPath" to out, "aesKeyBase64" to key,
                    "ivBase64" to request.headers["x-e2e-iv"], "expectedSha256" to request.headers["x-chunk-sha256"]), it)
            }
            assertEquals(true, opened["success"])
            out
        }
        val dest = File(app.filesDir, "out/whole.bin")
        // chunkPaths goes in as a JSON array string; the expected hash is upper-case yet the merge
        // succeeds, so the hash comparison ignores case.
        val merged = call { mergeChunksNativeByJs(_uO("chunkPaths" to JSON.stringify(_uA(*chunks.toTypedArray())), "destPath" to dest.path, "expectedFileSha256" to sha256(bytes).uppercase()), it) }
        assertEquals(true, merged["success"])
        assertArrayEquals(bytes, dest.readBytes())
    }

    @Test
    fun aLastChunkShorterThanItsLengthSendsOnlyTheFileRest() {
        // Offset 4096 with length 2048 runs past the 5000-byte file, so only the 904 bytes up to
        // the end are sent and hashed.
        val sent = call { uploadFileChunkNativeByJs(chunk(source(), 4096, 2048), it) }
        assertEquals(true, sent["success"])
        assertArrayEquals(bytes.sliceArray(4096 until 5000), File(received[0].bodyFilePath).readBytes())
        assertEquals(sha256(bytes.sliceArray(4096 until 5000)), received[0].headers["x-chunk-sha256"])
    }

    @Test
    fun decryptAndMergeReportFailures() {
        val temp = File(app.filesDir, "temp.bin").apply { writeText("plain") }
        val out = File(app.filesDir, "out.bin")
        // Without a key, temp is checked as plain data; its hash differs from the expected one, so
        // the call fails and no output file is left.
        val mismatch = call { decryptAndVerifyChunkByJs(_uO("tempPath" to temp.path, "outPath" to out.path, "expectedSha256" to sha256(ByteArray(1))), it) }
        assertEquals(false, mismatch["success"])
        assertFalse(out.exists())
        val wrongKey = call {
            // temp holds plain text, so decrypting it with the key fails and again no output file
            // is left.
            decryptAndVerifyChunkByJs(_uO("tempPath" to temp.path, "outPath" to out.path, "aesKeyBase64" to key,
                "ivBase64" to b64(ByteArray(12)), "expectedSha256" to sha256("plain".toByteArray())), it)
        }
        assertEquals(false, wrongKey["success"])
        assertFalse(out.exists())

        val paths = JSON.stringify(_uA(temp.path, File(app.filesDir, "missing").path))
        // The missing second chunk is reported by path before the placeholder hash "x" comes into
        // play.
        val missing = call { mergeChunksNativeByJs(_uO("chunkPaths" to paths, "destPath" to out.path, "expectedFileSha256" to "x"), it) }
        assertEquals(false, missing["success"])
        assertEquals("Chunk file does not exist: " + File(app.filesDir, "missing").path, missing["message"])
        val wrongHash = call { mergeChunksNativeByJs(_uO("chunkPaths" to JSON.stringify(_uA(temp.path)), "destPath" to out.path, "expectedFileSha256" to sha256(ByteArray(1))), it) }
        assertEquals(false, wrongHash["success"])
    }

    @Test
    fun fileSlicesGoOutAndComeBack() {
        val path = "file://" + File(app.filesDir, "new/slices.bin").path
        // Writing without append creates the file, and its new folder, with "0123456"; the append
        // adds "789", giving 10 bytes.
        assertEquals(true, writeNativeFileBytesByJs(path, b64("0123456".toByteArray()), false))
        assertEquals(true, writeNativeFileBytesByJs(path, b64("789".toByteArray()), true))
        // Reading 5 bytes from offset 7 returns only the 3 bytes left, "789".
        assertEquals("789", String(Base64.decode(readNativeFileChunkByJs(path, 7, 5), Base64.DEFAULT)))
        assertEquals(b64("0123".toByteArray()), readNativeFileChunkByJs(path, 0, 4))
        // An offset at the end of the file, or a missing file, gives an empty string rather than a
        // failure.
        assertEquals("", readNativeFileChunkByJs(path, 10, 4))
        assertEquals("", readNativeFileChunkByJs(path + ".none", 0, 4))
        assertFalse(writeNativeFileBytesByJs(path, "not base64!", false))
    }

    @Test
    fun listDirNamesTheEntriesOfAFolder() {
        val dir = File(app.filesDir, "listed").apply { mkdirs() }
        File(dir, "a.txt").writeText("a")
        File(dir, "b.txt").writeText("b")
        File(dir, "sub").mkdirs()
        // The names come back as a JSON array in no fixed order, hence the sort; a missing folder
        // or a plain file gives an empty string.
        val names = JSON.parse(listDirNativeByJs("file://" + dir.path)) as List<*>
        assertEquals(listOf("a.txt", "b.txt", "sub"), names.map { it as String }.sorted())
        assertEquals("", listDirNativeByJs(File(dir, "none").path))
        assertEquals("", listDirNativeByJs(File(dir, "a.txt").path))
    }
}
