/*
 * Reads one byte range of a local file, hashes it with SHA-256, optionally encrypts it with
 * AES-GCM and POSTs it on a background thread. The hash is taken over the plaintext and sent in
 * X-Chunk-Sha256, so the receiver can check the chunk after decrypting. When a key is given, the
 * random IV travels in X-E2E-IV. Outcomes reach the callback as a JSON string, and finally
 * disconnects only when no response body was drained.
 */
package uts.sdk.modules.zHttpClient

import android.util.Base64

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.toString

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * uploadFileChunkNative 子线程：读取文件分块、计算 SHA-256、可选 AES-GCM 加密后上传
 */
internal class UploadChunkThread(private val options: UTSJSONObject, private val callback: (String) -> Unit): Thread() {
    override fun run() {
        var raf: RandomAccessFile? = null
        var connection: HttpURLConnection? = null
        // 仅在响应体未被完整读取时断开连接
        var responseRead = false
        try {
            val urlStr = options.getString("url")
            val filePath = options.getString("filePath")
            val offset = options.getNumber("offset")
            val length = options.getNumber("length")
            val headers = options.getJSON("headers")
            val aesKeyBase64 = options.getString("aesKeyBase64")

            // aesKeyBase64 alone is optional; null or empty sends the chunk unencrypted.
            if (urlStr == null || filePath == null || offset == null || length == null || headers == null) {
                callback(JSON.stringify(_uO("success" to false, "message" to "Missing required arguments")))
                return
            }

            val file = File(getCleanPath(filePath))
            if (!file.exists()) {
                callback(JSON.stringify(_uO("success" to false, "message" to "File does not exist: $filePath")))
                return
            }

            raf = RandomAccessFile(file, "r")
            // Seeking past the end is allowed, so a short or empty chunk results instead of an
            // error: a 10-byte file with offset 8 and length 5 yields 2 bytes.
            raf.seek(offset.toLong())
            val buffer = ByteArray(length.toInt())
            var bytesRead = 0
            val lengthInt = length.toInt()
            while (bytesRead < lengthInt) {
                // A single read may return fewer bytes than asked, so the loop continues until
                // length is filled or the file ends.
                val br = raf.read(buffer, bytesRead, lengthInt - bytesRead)
                if (br <= 0) break
                bytesRead += br
            }
            raf.close()
            // Clearing raf stops finally from closing the file a second time.
            raf = null

            // copyOf trims the buffer to the bytes actually read, so unread zero bytes never reach
            // the hash or the upload.
            val chunkRaw = buffer.copyOf(bytesRead)
            val md = MessageDigest.getInstance("SHA-256")
            val mdBytes = md.digest(chunkRaw)
            
            val digits = _uA("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f")
            val sb = StringBuilder()
            // Same hex encoding as the merge: negative bytes are shifted into 0..255 and split
            // into high and low nibbles, 64 characters in all.
            for (i in mdBytes.indices) {
                var byteVal = mdBytes[i].toInt()
                if (byteVal < 0) {
                    byteVal += 256
                }
                val low = byteVal and 0xF
                val high = byteVal shr 4
                sb.append(digits[high])
                sb.append(digits[low])
            }
            val chunkSha256 = sb.toString()

            var dataToUpload = chunkRaw
            var ivBase64 = ""

            if (!aesKeyBase64.isNullOrEmpty()) {
                val keyBytes = Base64.decode(aesKeyBase64, Base64.DEFAULT)
                // A fresh 12-byte IV is drawn for every chunk, since GCM must not reuse an IV
                // under the same key.
                val iv = ByteArray(12)
                SecureRandom().nextBytes(iv)
                ivBase64 = Base64.encodeToString(iv, Base64.NO_WRAP)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val key = SecretKeySpec(keyBytes, "AES")
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.ENCRYPT_MODE, key, spec)
                // doFinal returns the ciphertext with the 128-bit tag appended, so a 1000-byte
                // chunk uploads as 1016 bytes; a key not 16, 24 or 32 bytes long throws into the
                // catch block.
                dataToUpload = cipher.doFinal(dataToUpload)
            }

            val conn = URL(urlStr).openConnection()
            if (conn !is HttpURLConnection) {
                callback(JSON.stringify(_uO("success" to false, "message" to "Not an HTTP connection")))
                return
            }
            connection = conn
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Fixed-length streaming sends Content-Length and streams the body unbuffered; the
            // write below must supply exactly this many bytes.
            connection.setFixedLengthStreamingMode(dataToUpload.size)

            val headersMap = headers.toMap()
            for (key in headersMap.keys) {
                val valAny = headersMap[key]
                if (valAny != null) {
                    // Values become text through toString(10); null values are skipped.
                    connection.setRequestProperty(key, valAny.toString(10))
                }
            }
            // Set after the caller's headers, so they replace any caller-supplied header of the
            // same name.
            connection.setRequestProperty("X-Chunk-Sha256", chunkSha256)
            if (ivBase64 != "") {
                connection.setRequestProperty("X-E2E-Encrypted", "true")
                connection.setRequestProperty("X-E2E-IV", ivBase64)
            }

            val outputStream = connection.getOutputStream()
            outputStream.write(dataToUpload)
            outputStream.flush()
            outputStream.close()

            val responseCode = connection.getResponseCode()
            if (responseCode in 200..299) {
                val inputStream = connection.getInputStream()
                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                var line = reader.readLine()
                var responseStr = ""
                while (line != null) {
                    // readLine drops line breaks, so a multi-line body is joined without them.
                    responseStr += line
                    line = reader.readLine()
                }
                reader.close()
                inputStream.close()
                responseRead = true

                callback(JSON.stringify(_uO(
                    "success" to true,
                    "statusCode" to responseCode,
                    "data" to responseStr,
                    "chunkSha256" to chunkSha256
                )))
            } else {
                var errorResponseStr = ""
                // getErrorStream returns null when the server sent no body; the message then falls
                // back to "HTTP <code>" and responseRead stays false.
                val errorStream = connection.getErrorStream()
                if (errorStream != null) {
                    val reader = BufferedReader(InputStreamReader(errorStream, "UTF-8"))
                    var line = reader.readLine()
                    while (line != null) {
                        errorResponseStr += line
                        line = reader.readLine()
                    }
                    reader.close()
                    errorStream.close()
                    responseRead = true
                }
                callback(JSON.stringify(_uO(
                    "success" to false,
                    "statusCode" to responseCode,
                    "message" to if (errorResponseStr != "") errorResponseStr else "HTTP $responseCode"
                )))
            }
        } catch (e: Exception) {
            console.error("[z-http-client] uploadFileChunkNative failed: ${e.message}")
            callback(JSON.stringify(_uO("success" to false, "message" to e.message)))
        } finally {
            if (connection != null && !responseRead) {
                connection.disconnect()
            }
            if (raf != null) {
                try { raf.close() } catch (ignored: Exception) {}
            }
        }
    }
}
