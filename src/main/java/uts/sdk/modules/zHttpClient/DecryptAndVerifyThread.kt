/*
 * Takes a downloaded chunk file, decrypts it with AES-GCM when a key and IV are given, and checks
 * its SHA-256 against an expected hex value, all on a background thread. Only on a match is the
 * result written to the output path. Options carry tempPath, outPath, aesKeyBase64, ivBase64 and
 * expectedSha256. The callback receives a JSON string with success true, or success false and a
 * message. The whole chunk is held in memory because decryption runs as a single doFinal call over
 * all the bytes.
 */
package uts.sdk.modules.zHttpClient

import android.util.Base64

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.toLowerCase

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class DecryptAndVerifyThread(private val options: UTSJSONObject, private val callback: (result: String) -> Unit) : Thread() {
    override fun run(){
        var fis: FileInputStream? = null
        var fos: FileOutputStream? = null
        try {
            val tempPath = options.getString("tempPath")
            val outPath = options.getString("outPath")
            val aesKeyBase64 = options.getString("aesKeyBase64")
            val ivBase64 = options.getString("ivBase64")
            val expectedSha256 = options.getString("expectedSha256")
            
            // Key and IV may be absent; only the two paths and the expected hash are required.
            if (tempPath == null || outPath == null || expectedSha256 == null) {
                callback(JSON.stringify(_uO("success" to false, "message" to "Missing required arguments")))
                return
            }
            
            val tempFile = File(getCleanPath(tempPath))
            if (!tempFile.exists()) {
                callback(JSON.stringify(_uO("success" to false, "message" to "Temp file does not exist: $tempPath")))
                return
            }
            
            // The buffer is sized to the file length and filled in a loop because one read may
            // return fewer bytes than asked; a read of 0 or -1 stops the loop early.
            val encryptedBytes = ByteArray(tempFile.length().toInt())
            fis = FileInputStream(tempFile)
            var totalRead = 0
            while (totalRead < encryptedBytes.size) {
                val read = fis.read(encryptedBytes, totalRead, encryptedBytes.size - totalRead)
                if (read <= 0) break
                totalRead += read
            }
            fis.close()
            
            // Decryption happens only when both key and IV are non-empty; otherwise the file bytes
            // are treated as plain data and just hashed.
            val decryptedBytes = if (aesKeyBase64 != null && aesKeyBase64 != "" && ivBase64 != null && ivBase64 != "") {
                val keyBytes = Base64.decode(aesKeyBase64, Base64.DEFAULT)
                val ivBytes = Base64.decode(ivBase64, Base64.DEFAULT)
                
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val keySpec = SecretKeySpec(keyBytes, "AES")
                // With a 128-bit tag length, doFinal checks the tag at the end of the data and
                // throws when the bytes, key or IV do not match. That exception lands in the catch
                // and is reported as a failure.
                val paramSpec = GCMParameterSpec(128, ivBytes)
                cipher.init(Cipher.DECRYPT_MODE, keySpec, paramSpec)
                cipher.doFinal(encryptedBytes)
            } else {
                encryptedBytes
            }
            
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(decryptedBytes)
            
            val HEX_CHARS = _uA("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f")
            val sb = StringBuilder()
            for (i in hashBytes.indices) {
                val v = if (hashBytes[i].toInt() < 0) hashBytes[i].toInt() + 256 else hashBytes[i].toInt()
                sb.append(HEX_CHARS[v shr 4]).append(HEX_CHARS[v and 0x0f])
            }
            val actualSha256 = sb.toString()
            
            // The comparison ignores case, so an expected hash in uppercase hex still matches the
            // lowercase digits built above.
            if (actualSha256.toLowerCase() != expectedSha256.toLowerCase()) {
                callback(JSON.stringify(_uO(
                    "success" to false,
                    "message" to "Checksum mismatch: expected $expectedSha256 but got $actualSha256"
                )))
                return
            }
            
            val outFile = File(getCleanPath(outPath))
            val parentDir = outFile.getParentFile()
            // Missing parent folders are created so the write does not fail on a new output path.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs()
            }
            fos = FileOutputStream(outFile)
            fos.write(decryptedBytes)
            fos.flush()
            fos.close()
            
            callback(JSON.stringify(_uO("success" to true)))
        } catch (e: Exception) {
            console.error("[z-http-client] decryptAndVerifyChunk failed: ${e.message}")
            callback(JSON.stringify(_uO(
                "success" to false,
                "message" to e.message
            )))
        } finally {
            try { fis?.close() } catch (e2: Exception) {}
            try { fos?.close() } catch (e2: Exception) {}
        }
    }
}
