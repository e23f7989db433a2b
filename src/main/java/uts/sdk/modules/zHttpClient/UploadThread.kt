/*
 * Decodes a Base64 payload and POSTs the raw bytes to a URL on a background thread, copying the
 * caller's headers onto the request. The result object is built in either the success or error
 * branch and then passed to the callback as a JSON string. Exceptions are logged and reported the
 * same way. The connection is disconnected in finally on every path.
 */
package uts.sdk.modules.zHttpClient

import android.util.Base64

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.toString

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * uploadBinaryNative 子线程：解码 Base64 数据并以 POST 上传
 */
internal class UploadThread(private val urlStr: String, private val base64Data: String, private val headers: UTSJSONObject, private val callback: (String) -> Unit): Thread() { override fun run() {
        var connection: HttpURLConnection? = null
        try {
            // The whole payload is decoded into memory first; invalid Base64 throws
            // IllegalArgumentException, which the catch block reports.
            val decodedData = Base64.decode(base64Data, Base64.DEFAULT)
            val url = URL(urlStr)
            val conn = url.openConnection()
            if (conn !is HttpURLConnection) {
                callback(JSON.stringify(_uO("success" to false, "message" to "Not an HTTP connection")))
                return
            }
            connection = conn
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            // Timeouts are 30 seconds, twice those of the chunk upload.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000

            val headersMap = headers.toMap()
            for (key in headersMap.keys) {
                val valAny = headersMap[key]
                if (valAny != null) {
                    // Values are converted with toString(10) and nulls skipped; no other headers
                    // are added.
                    connection.setRequestProperty(key, valAny.toString(10))
                }
            }

            // With no streaming mode set, HttpURLConnection buffers the written body to compute
            // Content-Length before sending.
            val outputStream = connection.getOutputStream()
            outputStream.write(decodedData)
            outputStream.flush()
            outputStream.close()

            val responseCode = connection.getResponseCode()
            var result: UTSJSONObject
            if (responseCode in 200..299) {
                val inputStream = connection.getInputStream()
                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                // Lines are concatenated without their breaks.
                var line = reader.readLine()
                var responseStr = ""
                while (line != null) {
                    responseStr += line
                    line = reader.readLine()
                }
                reader.close()
                inputStream.close()

                result = _uO(
                    "success" to true,
                    "statusCode" to responseCode,
                    "data" to responseStr
                )
            } else {
                var errorResponseStr = ""
                // Null when the error response has no body; the message then becomes "HTTP
                // <code>", such as "HTTP 404".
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
                }
                result = _uO(
                    "success" to false,
                    "statusCode" to responseCode,
                    "message" to if (errorResponseStr != "") errorResponseStr else "HTTP $responseCode"
                )
            }

            callback(JSON.stringify(result))
        } catch (e: Exception) {
            console.error("[z-http-client] uploadBinaryNative failed: ${e.message}")
            // e.message may be null, in which case the message field is null.
            callback(JSON.stringify(_uO("success" to false, "message" to e.message)))
        } finally {
            // Runs even after a fully read response, unlike the chunk uploader, which skips
            // disconnect in that case.
            connection?.disconnect()
        }
    }
}
