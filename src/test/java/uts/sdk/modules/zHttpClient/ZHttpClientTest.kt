package uts.sdk.modules.zHttpClient

import app.fenvodex.link.Calls
import app.fenvodex.link.parseObject
import app.fenvodex.link.startHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ZHttpClientTest {
    private val app = startHost()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun computeFileSha256MatchesTheJdk() {
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val file = File(app.filesDir, "a.bin").apply { writeBytes(bytes) }
        val calls = Calls()
        computeFileSha256NativeByJs("file://" + file.path, calls.callback)
        val result = parseObject(calls.next())
        assertEquals(true, result["success"])
        assertEquals(sha256(bytes), result["sha256"])
    }
}
