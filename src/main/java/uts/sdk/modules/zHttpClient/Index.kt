/*
 * Exposes the module's native entry points. File helpers run synchronously and return a value. The
 * upload, decrypt, merge and hash operations start a worker per call and answer through a callback
 * with a JSON string. Every path argument goes through getCleanPath before it reaches the file
 * system. The ByJs variants turn a UTSCallback into a plain String callback, or just forward in
 * the case of the synchronous helpers.
 */
package uts.sdk.modules.zHttpClient

import android.util.Base64

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.console

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

fun uploadBinaryNative(urlStr: String, base64Data: String, headers: UTSJSONObject, callback: (result: String) -> Unit): Unit {
    UploadThread(urlStr, base64Data, headers, callback).start()
}

fun getCleanPath(filePath: String): String {
    return if (filePath.startsWith("file://")) {
        filePath.substring(7)
    } else if (filePath.startsWith("file:/")) {
        filePath.substring(5)
    } else {
        filePath
    }
}

fun uploadFileChunkNative(options: UTSJSONObject, callback: (result: String) -> Unit): Unit {
    UploadChunkThread(options, callback).start()
}

/**
 * Reads up to length bytes starting at offset and returns them as Base64 without line breaks. A
 * missing file, a read at or past the end, or any thrown error yields "". Only the bytes actually
 * read are encoded, so the last chunk of a file can be shorter than length.
 */
fun readNativeFileChunk(filePath: String, offset: Number, length: Number): String {
    val path = getCleanPath(filePath)
    val file = File(path)
    if (!file.exists()) {
        return ""
    }
    var raf: RandomAccessFile? = null
    try {
        raf = RandomAccessFile(file, "r")
        raf.seek(offset.toLong())
        val bytes = ByteArray(length.toInt())
        val read = raf.read(bytes, 0, length.toInt())
        if (read <= 0) {
            return ""
        }
        return Base64.encodeToString(bytes, 0, read, Base64.NO_WRAP)
    } catch (e: Exception) {
        console.error("[z-http-client] readNativeFileChunk failed: ${e.message}")
        return ""
    } finally {
        try { raf?.close() } catch (e2: Exception) {}
    }
}

/**
 * Decodes the Base64 data and writes it, appending when append is true and replacing the file
 * otherwise. It returns false if decoding or writing throws. Parent folders are created first,
 * outside the try.
 */
fun writeNativeFileBytes(filePath: String, base64Data: String, append: Boolean): Boolean {
    val path = getCleanPath(filePath)
    val file = File(path)
    val parentDir = file.getParentFile()
    if (parentDir != null && !parentDir.exists()) {
        parentDir.mkdirs()
    }
    var fos: FileOutputStream? = null
    try {
        val bytes = Base64.decode(base64Data, Base64.DEFAULT)
        fos = FileOutputStream(file, append)
        fos.write(bytes)
        fos.flush()
        return true
    } catch (e: Exception) {
        console.error("[z-http-client] writeNativeFileBytes failed: ${e.message}")
        return false
    } finally {
        try { fos?.close() } catch (e2: Exception) {}
    }
}

fun decryptAndVerifyChunk(options: UTSJSONObject, callback: (result: String) -> Unit): Unit {
    DecryptAndVerifyThread(options, callback).start()
}

fun mergeChunksNative(options: UTSJSONObject, callback: (result: String) -> Unit): Unit {
    MergeChunksThread(options, callback).start()
}

fun computeFileSha256Native(filePath: String, callback: (result: String) -> Unit): Unit {
    ComputeSha256Thread(filePath, callback).start()
}

/**
 * Returns the JSON array of the folder's entry names, or "" when dirPath is not a readable folder.
 */
fun listDirNative(dirPath: String): String {
    // Names come back in whatever order File.list gives them.
    val names = File(getCleanPath(dirPath)).list() ?: return ""
    return JSON.stringify(_uA(*names))
}

fun uploadBinaryNativeByJs(urlStr: String, base64Data: String, headers: UTSJSONObject, callback: UTSCallback): Unit {
    // the wrapper function is cached on the callback so repeated calls reuse it
    val fnJS = if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(result: String) {
            callback.invoke(result)
        }
        callback.fnJS
    }
    // fnJS is not typed as a String function, so the cast is unchecked; it holds the function
    // assigned above or one stored by an earlier call.
    @Suppress("UNCHECKED_CAST")
    uploadBinaryNative(urlStr, base64Data, headers, fnJS as (result: String) -> Unit)
}

fun uploadFileChunkNativeByJs(options: UTSJSONObject, callback: UTSCallback): Unit {
    // Same caching as uploadBinaryNativeByJs: the first call wraps callback.invoke and stores the
    // wrapper on the callback.
    val fnJS = if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(result: String) {
            callback.invoke(result)
        }
        callback.fnJS
    }
    @Suppress("UNCHECKED_CAST")
    uploadFileChunkNative(options, fnJS as (result: String) -> Unit)
}

/**
 * The synchronous wrappers just forward, since they return a value and need no callback
 * conversion.
 */
fun readNativeFileChunkByJs(filePath: String, offset: Number, length: Number): String {
    return readNativeFileChunk(filePath, offset, length)
}

fun writeNativeFileBytesByJs(filePath: String, base64Data: String, append: Boolean): Boolean {
    return writeNativeFileBytes(filePath, base64Data, append)
}

fun decryptAndVerifyChunkByJs(options: UTSJSONObject, callback: UTSCallback): Unit {
    val fnJS = if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(result: String) {
            callback.invoke(result)
        }
        callback.fnJS
    }
    @Suppress("UNCHECKED_CAST")
    decryptAndVerifyChunk(options, fnJS as (result: String) -> Unit)
}

fun mergeChunksNativeByJs(options: UTSJSONObject, callback: UTSCallback): Unit {
    val fnJS = if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(result: String) {
            callback.invoke(result)
        }
        callback.fnJS
    }
    @Suppress("UNCHECKED_CAST")
    mergeChunksNative(options, fnJS as (result: String) -> Unit)
}

fun computeFileSha256NativeByJs(filePath: String, callback: UTSCallback): Unit {
    val fnJS = if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(result: String) {
            callback.invoke(result)
        }
        callback.fnJS
    }
    @Suppress("UNCHECKED_CAST")
    computeFileSha256Native(filePath, fnJS as (result: String) -> Unit)
}

fun listDirNativeByJs(dirPath: String): String {
    return listDirNative(dirPath)
}
