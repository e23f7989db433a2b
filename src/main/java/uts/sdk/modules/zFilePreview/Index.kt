/*
 * Opens or shares a local file through an Android system chooser, copies readable content into a
 * file, and offers JS-facing wrappers. Preview and share both clean a file: prefix off the path,
 * check that the file exists, wrap it in a FileProvider URI and guess a MIME type before building
 * the chooser intent. Every failure becomes a result object or false instead of a thrown
 * exception. File picking and video metadata return fixed failure results here.
 */
package uts.sdk.modules.zFilePreview

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase

import java.io.File

/**
 * The extension is whatever follows the last dot, lowercased: "/a/Report.PDF" gives "pdf". The
 * platform map is asked first; the table below only covers extensions it does not know, and
 * anything else becomes the wildcard type.
 */
fun getMimeType(filePath: String): String {
    val index: Number = filePath.lastIndexOf(".")
    if (numberEquals(index, -1)) return "*/*"
    val extension: String = filePath.substring((index + 1)).toLowerCase()
    
    val mimeTypeMap = MimeTypeMap.getSingleton()
    val mimeType = mimeTypeMap.getMimeTypeFromExtension(extension)
    if (mimeType != null) {
        return mimeType
    }

    return when (extension) {
        "pdf" -> "application/pdf"
        "doc", "docx" -> "application/msword"
        "xls", "xlsx" -> "application/vnd.ms-excel"
        "ppt", "pptx" -> "application/vnd.ms-powerpoint"
        "txt", "json", "xml", "csv", "log", "md" -> "text/plain"
        "zip" -> "application/zip"
        "apk" -> "application/vnd.android.package-archive"
        else -> "*/*"
    }
}

fun getCleanPath(filePath: String): String {
    var path = filePath
    if (path.startsWith("file://")) {
        path = path.substring(7)
    } else if (path.startsWith("file:/")) {
        path = path.substring(5)
    }
    return path
}

/**
 * Returns failure without starting anything if there is no app context or the file is missing.
 */
fun openNativePreview(options: FilePreviewOptions): FilePreviewResult {
    val context = UTSAndroid.getAppContext() ?: return FilePreviewResult(success = false, errMsg = "Context is null")
    val filePath: String = getCleanPath(options.filePath)
    val file = File(filePath)
    if (!file.exists()) {
        return FilePreviewResult(success = false, errMsg = "文件不存在: $filePath")
    }

    try {
        // The authority must match a FileProvider the app declares; if it does not, or the file
        // lies outside that provider's paths, getUriForFile throws and the catch below turns it
        // into an error result.
        val authority: String = context.packageName + ".z_file_preview_provider"
        val uri = FileProvider.getUriForFile(context, authority, file)
        val mimeType: String = getMimeType(filePath)
        
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, mimeType)
        // Lets the chosen viewer read the content URI without holding its own storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        
        val chooserIntent = Intent.createChooser(intent, options.title ?: "选择应用打开文件")
        // Needed when the chooser is started from the application context rather than an activity;
        // the uni activity is preferred when one exists.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        
        val uniActivity = UTSAndroid.getUniActivity()
        if (uniActivity != null) {
            uniActivity.startActivity(chooserIntent)
        } else {
            context.startActivity(chooserIntent)
        }
        
        return FilePreviewResult(success = true)
    } catch (e: Exception) {
        return FilePreviewResult(success = false, errMsg = "打开文件失败: ${e.message}")
    }
}

/**
 * Same checks and URI setup as openNativePreview, but sends the file as an ACTION_SEND stream
 * attachment instead of viewing it.
 */
fun shareFileWithSystem(options: FilePreviewOptions): FilePreviewResult {
    val context = UTSAndroid.getAppContext() ?: return FilePreviewResult(success = false, errMsg = "Context is null")
    val filePath: String = getCleanPath(options.filePath)
    val file = File(filePath)
    if (!file.exists()) {
        return FilePreviewResult(success = false, errMsg = "文件不存在: $filePath")
    }

    try {
        val authority: String = context.packageName + ".z_file_preview_provider"
        val uri = FileProvider.getUriForFile(context, authority, file)
        val mimeType: String = getMimeType(filePath)
        
        val intent = Intent(Intent.ACTION_SEND)
        intent.setType(mimeType)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        
        val chooserIntent = Intent.createChooser(intent, options.title ?: "分享文件")
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        
        val uniActivity = UTSAndroid.getUniActivity()
        if (uniActivity != null) {
            uniActivity.startActivity(chooserIntent)
        } else {
            context.startActivity(chooserIntent)
        }
        
        return FilePreviewResult(success = true)
    } catch (e: Exception) {
        return FilePreviewResult(success = false, errMsg = "分享文件失败: ${e.message}")
    }
}

/**
 * Copies bytes from a content URI, file URI or plain path into destPath, creating missing parent
 * folders. Returns false when there is no context, no stream can be opened, or any step throws;
 * only the thrown case is logged.
 */
fun copyContentUriToFile(uriString: String, destPath: String): Boolean {
    val context = UTSAndroid.getAppContext() ?: return false
    try {
        val inputStream: java.io.InputStream?
        if (uriString.startsWith("content://") || uriString.startsWith("file://")) {
            val uri = Uri.parse(uriString)
            inputStream = context.contentResolver.openInputStream(uri)
        } else {
            val inputFile = java.io.File(uriString)
            if (inputFile.exists()) {
                inputStream = java.io.FileInputStream(inputFile)
            } else {
                val uri = Uri.parse(uriString)
                inputStream = context.contentResolver.openInputStream(uri)
            }
        }
        
        // openInputStream may return null, so this is checked before creating any output file.
        if (inputStream == null) return false
        
        val cleanDestPath = getCleanPath(destPath)
        val outputFile = java.io.File(cleanDestPath)
        val parentFile = outputFile.parentFile
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs()
        }
        
        val outputStream = java.io.FileOutputStream(outputFile)
        val buffer = ByteArray(8192)
        var read = inputStream.read(buffer)
        // read returns -1 at end of stream, which ends the loop.
        while (read > 0) {
            outputStream.write(buffer, 0, read)
            read = inputStream.read(buffer)
        }
        outputStream.flush()
        outputStream.close()
        inputStream.close()
        return true
    } catch (e: Exception) {
        io.dcloud.uts.console.error("[ZFilePreview] copyContentUriToFile failed: " + e.message)
        return false
    }
}

/**
 * Copies the JSON-object options into FilePreviewOptions; the share wrapper below does the same.
 */
fun openNativePreviewByJs(options: FilePreviewOptionsJSONObject): FilePreviewResult {
    return openNativePreview(FilePreviewOptions(
        filePath = options.filePath,
        title = options.title
    ))
}

fun shareFileWithSystemByJs(options: FilePreviewOptionsJSONObject): FilePreviewResult {
    return shareFileWithSystem(FilePreviewOptions(
        filePath = options.filePath,
        title = options.title
    ))
}

fun copyContentUriToFileByJs(uriString: String, destPath: String): Boolean {
    return copyContentUriToFile(uriString, destPath)
}

fun pickFileNativeByJs(callback: UTSCallback) {
    // Wrap the JS callback once and keep the wrapper on the callback for reuse
    if (callback.fnJS == null) {
        // Adapts the JS callback to a typed Kotlin function that passes the result on to invoke.
        callback.fnJS = fun(res: PickFileResult) {
            callback.invoke(res)
        }
    }
    // The cast relies on fnJS holding a function taking a PickFileResult, as the wrapper set above
    // does.
    @Suppress("UNCHECKED_CAST")
    pickFileNative(callback.fnJS as (res: PickFileResult) -> Unit)
}

fun getVideoMetaAndThumbnailByJs(filePath: String, destCacheDir: String?): VideoMetaResult {
    return getVideoMetaAndThumbnail(filePath, destCacheDir)
}

/**
 * Calls back at once, on the calling thread, with a failure result and empty fields.
 */
fun pickFileNative(callback: (result: PickFileResult) -> Unit) {
    callback(PickFileResult(success = false, path = "", name = "", size = 0, errMsg = "Not implemented on Android"))
}

/**
 * Ignores both arguments and always returns failure with zero sizes and an empty thumbnail path.
 */
fun getVideoMetaAndThumbnail(filePath: String, destCacheDir: String?): VideoMetaResult {
    return VideoMetaResult(success = false, width = 0, height = 0, duration = 0, thumbnailPath = "", errMsg = "Fallback to Native.js on Android")
}
