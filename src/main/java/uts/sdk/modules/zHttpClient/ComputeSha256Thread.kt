package uts.sdk.modules.zHttpClient

import io.dcloud.uts.JSON
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.console

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class ComputeSha256Thread(private val filePath: String, private val callback: (result: String) -> Unit) : Thread() {
    override fun run(){
        var fis : FileInputStream? = null
        try {
            val path = getCleanPath(filePath)
            val file = File(path)
            if (!file.exists()) {
                callback(JSON.stringify(_uO("success" to false, "message" to "File does not exist: $filePath")))
                return
            }
            
            val digest = MessageDigest.getInstance("SHA-256")
            fis = FileInputStream(file)
            
            // The file is streamed through the digest in 1 MB reads, so memory use stays fixed
            // whatever the file size; read returns -1 at end of file, which ends the loop.
            val buffer = ByteArray(1024 * 1024) // 1MB buffer
            var bytesRead = fis.read(buffer)
                while (bytesRead > 0) {
                    digest.update(buffer, 0, bytesRead)
                    bytesRead = fis.read(buffer)
            }
            fis.close()
            fis = null
            
            val hashBytes = digest.digest()
            
            val HEX_CHARS = _uA("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f")
            val sb = StringBuilder()
            for (i in hashBytes.indices) {
                // Bytes are signed, so negative values are moved into 0..255 first; for example -1
                // becomes 255, giving high nibble 15 and low nibble 15, written as "ff".
                val v = if (hashBytes[i].toInt() < 0) hashBytes[i].toInt() + 256 else hashBytes[i].toInt()
                sb.append(HEX_CHARS[v shr 4]).append(HEX_CHARS[v and 0x0f])
            }
            val hashHex = sb.toString()
            
            callback(JSON.stringify(_uO(
                "success" to true,
                "sha256" to hashHex
            )))
        } catch (e: Exception) {
            console.error("[z-http-client] computeFileSha256Native failed: ${e.message}")
            callback(JSON.stringify(_uO(
                "success" to false,
                "message" to e.message
            )))
        } finally {
            try { fis?.close() } catch (e2: Exception) {}
        }
    }
}
