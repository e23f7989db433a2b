/*
 * Concatenates chunk files, in the order given, into one destination file on a background thread.
 * It hashes the bytes with SHA-256 as they are written, so each chunk is read only once. The chunk
 * list arrives as a JSON array string. Every outcome, including thrown exceptions, goes to the
 * callback as a JSON string with a success flag. The hex digest is compared with
 * expectedFileSha256 only after the output stream is flushed and closed.
 */
package uts.sdk.modules.zHttpClient

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.toLowerCase

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

import org.json.JSONArray

/**
 * mergeChunksNative 子线程：按顺序合并分块文件并校验整体 SHA-256
 */
internal class MergeChunksThread(private val options: UTSJSONObject, private val callback: (String) -> Unit): Thread() {
    override fun run() {
        var fos: FileOutputStream? = null
        var fis: FileInputStream? = null
        try {
            val chunkPathsStr = options.getString("chunkPaths")
            val destPathStr = options.getString("destPath")
            val expectedFileSha256 = options.getString("expectedFileSha256")

            if (chunkPathsStr == null || destPathStr == null || expectedFileSha256 == null) {
                callback(JSON.stringify(_uO("success" to false, "message" to "Missing required arguments")))
                return
            }

            // chunkPaths is JSON array text such as ["a.part","b.part"]; a malformed array or a
            // non-string entry throws, and the catch block reports it.
            val chunkArray = JSONArray(chunkPathsStr)
            val chunkPaths = UTSArray<String>()
            for (i in 0 until chunkArray.length()) {
                chunkPaths.push(chunkArray.getString(i))
            }

            val destFile = File(getCleanPath(destPathStr))
            val parentDir = destFile.parentFile
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs()
            }

            // Opening the stream truncates any existing file at destPath; an empty chunk list
            // leaves an empty file, whose digest is still compared.
            fos = FileOutputStream(destFile)
            val md = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(1024 * 1024) // 1 MB copy 缓冲机制

            for (path in chunkPaths) {
                val cleanPath = getCleanPath(path)
                val chunkFile = File(cleanPath)
                if (!chunkFile.exists()) {
                    callback(JSON.stringify(_uO("success" to false, "message" to "Chunk file does not exist: $path")))
                    fos?.close()
                    return
                }

                // fis holds the latest chunk stream so finally can close it if a copy fails
                // midway; each chunk is closed before the next one opens.
                fis = FileInputStream(chunkFile)
                var bytesRead = fis.read(buffer)
                // The same bytes feed both the file and the digest, so the hash covers exactly
                // what was written; read returns -1 at end of file.
                while (bytesRead > 0) {
                    fos.write(buffer, 0, bytesRead)
                    md.update(buffer, 0, bytesRead)
                    bytesRead = fis.read(buffer)
                }
                fis.close()
            }

            fos.flush()
            fos.close()

            val mdBytes = md.digest()
            val digits = _uA("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f")
            val sb = StringBuilder()
            // Each of the 32 digest bytes becomes two lowercase hex digits: byte -1 becomes 255
            // after adding 256, giving high 15 and low 15, so "ff"; byte 10 gives "0a".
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
            val calculatedSha256 = sb.toString()

            // The merged file stays at destPath whether or not the checksums match.
            if (calculatedSha256.toLowerCase() != expectedFileSha256.toLowerCase()) {
                callback(JSON.stringify(_uO("success" to false, "message" to "Checksum mismatch: expected $expectedFileSha256 but got $calculatedSha256")))
                return
            }

            callback(JSON.stringify(_uO("success" to true)))
        } catch (e: Exception) {
            console.error("[z-http-client] mergeChunksNative failed: ${e.message}")
            callback(JSON.stringify(_uO("success" to false, "message" to e.message)))
        } finally {
            try { fis?.close() } catch (ignored: Exception) {}
            try { fos?.close() } catch (ignored: Exception) {}
        }
    }
}
