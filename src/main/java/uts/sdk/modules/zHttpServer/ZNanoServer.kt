/*
 * Serves HTTP requests on NanoHTTPD worker threads by turning each one into an HttpRequest and
 * running the matching registered handler on the main dispatcher. serve parses the headers, the
 * query and the body, which can be multipart fields and files, a binary stream saved to a cache
 * temp file, or UTF-8 text. It then matches _routes by exact path and by method or "*". Unmatched
 * GET and HEAD requests fall back to static files, and anything else gets a 404 JSON error. A
 * matched request parks a latch and a ResponseSlot in _pending under a fresh id, waits up to
 * HANDLER_TIMEOUT_SECONDS, and builds the reply from the filled slot with CORS headers added.
 */
package uts.sdk.modules.zHttpServer

import fi.iki.elonen.NanoHTTPD
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.indexOf
import io.dcloud.uts.parseInt
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import io.dcloud.uts.toString_number_nullable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * NanoHTTPD 子类，把每个请求丢给主线程 handler，并阻塞等其通过 sendResponse 回写响应。
 * 静态文件也在此处理。
 */
open class ZNanoServer(port: Int) : NanoHTTPD(port) {

  /**
   * The outer catch stops any exception from leaving this method: any parse, IO or
   * response-building failure becomes a 500 JSON error carrying the exception message.
   */
  override fun serve(session: IHTTPSession): Response {
    try {
      val method = session.method.name
      val uri = session.uri
      val remoteIp = session.remoteIpAddress ?: ""

      // 收集请求头（NanoHTTPD 已经 lowercase）
      val headers = session.headers
      val headersJson = UTSJSONObject()
      for (k in headers.keys) {
        // A header whose value is null is stored as an empty string.
        headersJson.set(k as String, (headers[k] as String?) ?: "")
      }

      // 收集 query 参数
      val paramsJson = UTSJSONObject()
      val parameters = session.parameters
      for (k in parameters.keys) {
        val list = parameters[k as String]
        if (list != null && list.isNotEmpty()) {
          // Only the first value of a repeated key is kept, so ?a=1&a=2 gives a=1. Keys whose
          // value list is empty are left out.
          paramsJson.set(k, (list[0] as String?) ?: "")
        }
      }

      // CORS 预检
      if (method == "OPTIONS") {
        // The preflight is answered before the body is read or routes are searched, so an OPTIONS
        // request never reaches a handler, even one registered with "*".
        val resp = newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", "")
        addCorsHeaders(resp)
        return resp
      }

      val contentTypeRaw = headersJson.get("content-type")
      // Lower-casing makes the substring checks below case-insensitive, so "Multipart/Form-Data;
      // boundary=x" still counts as multipart.
      val contentType = if (contentTypeRaw != null) contentTypeRaw.toString_number_nullable(10).toLowerCase() else ""
      val isMultipart = contentType.indexOf("multipart/form-data") >= 0

      // 把 body 取出来（兼容 Content-Length / Transfer-Encoding: chunked）
      val contentLengthRaw = headersJson.get("content-length")
      // When Content-Length is absent this is 0, and a body is then read only for a chunked
      // request.
      val contentLength: Number = if (contentLengthRaw != null) parseInt(contentLengthRaw.toString_number_nullable(10)) else 0
      val transferEncoding = headersJson.get("transfer-encoding")
      val isChunked = transferEncoding != null && transferEncoding.toString_number_nullable(10).toLowerCase() == "chunked"
      // This only gates chunked reading, so a chunked GET keeps an empty body.
      val isBodyMethod = (method == "POST" || method == "PUT" || method == "PATCH")

      var bodyText = ""
      var bodyFilePath = ""
      val uploadFiles = UTSArray<UploadFile>()
      val formJson = UTSJSONObject()

      if (isMultipart) {
        // NanoHTTPD.parseBody 需要 Map<String,String> files 作为出参
        val files = HashMap<String, String>()
        session.parseBody(files)
        // 文件路径在 files 中（key → tempFilePath）
        // 文件名（上传时的 filename）在 session.parameters 中
        val formParameters = session.parameters
        for (key in files.keys) {
          val tempPath = (files[key] as String?) ?: ""
          val fileNameList = formParameters[key as String]
          val origName = if (fileNameList != null && fileNameList.isNotEmpty()) {
            (fileNameList[0] as String?) ?: ""
          } else {
            ""
          }
          val f = File(tempPath)
          // File.length() returns 0 for a missing file, so a missing temp file gives size 0
          // instead of an error.
          uploadFiles.push(UploadFile(key, origName, tempPath, f.length().toDouble()))
        }
        // 普通字段
        for (k in formParameters.keys) {
          val list = formParameters[k as String]
          if (list != null && list.isNotEmpty()) {
            formJson.set(k, (list[0] as String?) ?: "")
          }
        }
      } else if (contentLength > 0 || (isChunked && isBodyMethod)) {
        val inputStream = if (isChunked) ChunkedBodyStream(session.inputStream) else session.inputStream
        val buf = ByteArray(CHUNK_SIZE)
        // For binary bodies, bodyText stays empty and only bodyFilePath is set. For other bodies
        // it is the reverse.
        if (contentType.indexOf("application/octet-stream") >= 0) {
          // 二进制 body 落盘到临时文件
          val tempFile = File.createTempFile("zhttp-body-", null, UTSAndroid.getAppContext()!!.cacheDir)
          val out = FileOutputStream(tempFile)
          try {
            if (contentLength > 0) {
              // Each read asks for the smaller of remaining and CHUNK_SIZE, so nothing past the
              // declared length is requested. A stream that ends early (-1) stops the loop and
              // keeps what has already arrived.
              var remaining = contentLength.toInt()
              while (remaining > 0) {
                val toRead = if (remaining < CHUNK_SIZE) remaining else CHUNK_SIZE
                val r = inputStream.read(buf, 0, toRead)
                if (r == -1) break
                out.write(buf, 0, r)
                remaining -= r
              }
            } else {
              // chunked：读到末尾的 0 块
              var r: Int
              while (inputStream.read(buf, 0, CHUNK_SIZE).also { r = it } != -1) {
                out.write(buf, 0, r)
              }
            }
            out.flush()
          } finally {
            // The stream is closed even if a read throws. The exception then reaches the outer
            // catch and becomes a 500.
            out.close()
          }
          bodyFilePath = tempFile.absolutePath
        } else {
          val bos = java.io.ByteArrayOutputStream()
          if (contentLength > 0) {
            var remaining = contentLength.toInt()
            while (remaining > 0) {
              val toRead = if (remaining < CHUNK_SIZE) remaining else CHUNK_SIZE
              val r = inputStream.read(buf, 0, toRead)
              if (r == -1) break
              bos.write(buf, 0, r)
              remaining -= r
            }
          } else {
            var r: Int
            while (inputStream.read(buf, 0, CHUNK_SIZE).also { r = it } != -1) {
              bos.write(buf, 0, r)
            }
          }
          val bytes = bos.toByteArray()
          // The body is always decoded as UTF-8, whatever charset the content-type declares.
          bodyText = String(bytes, Charsets.UTF_8)
        }
      }

      // 找到注册路由
      var entry: RouteEntry? = null
      val routesCount: Int = _routes.length.toInt()
      for (i in 0 until routesCount) {
        val r = _routes[i]
        // The path must equal uri exactly, and the first match in _routes order wins.
        if (r.path == uri && (r.method == method || r.method == "*")) {
          entry = r
          break
        }
      }

      if (entry == null) {
        // 静态文件兜底：仅 GET / HEAD
        if (method == "GET" || method == "HEAD") {
          val file = resolveStaticFile(uri)
          // When no static file resolves, the request falls through to the 404 below.
          if (file != null) {
            val mime = getMimeTypeForFile(file.name)
            val fis = FileInputStream(file)
            val resp = newFixedLengthResponse(Response.Status.OK, mime, fis, file.length())
            addCorsHeaders(resp)
            return resp
          }
        }
        return jsonError(Response.Status.NOT_FOUND, "Not Found: $method $uri")
      }

      // 注册"请求槽"，把阻塞 latch 等待
      val requestId = _reqIdGen.incrementAndGet().toString()
      val slot = ResponseSlot()
      val latch = CountDownLatch(1)
      // The entry is stored before the handler is dispatched, so a handler that responds at once
      // can find it.
      _pending[requestId] = PendingResponse(latch, slot)

      val httpReq = HttpRequest(
        requestId,
        method,
        uri,
        headersJson,
        paramsJson,
        bodyText,
        bodyFilePath,
        uploadFiles,
        formJson,
        remoteIp
      )

      // 把 handler 切到主线程执行
      val handler = entry.handler
      UTSAndroid.getDispatcher("main").async({ _ ->
        try {
          handler(httpReq)
        } catch (e: Exception) {
          // handler 抛异常 → 立即回 500，不要让客户端一直超时
          if (!slot.ok) {
            slot.errMsg = e.message ?: "handler exception"
          }
          latch.countDown()
        }
      }, null)

      // 阻塞等主线程响应
      val noTimeout = latch.await(HANDLER_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
      // The entry is removed on both outcomes, so it never outlives this request.
      _pending.remove(requestId)

      if (!noTimeout) {
        return jsonError(Response.Status.INTERNAL_ERROR, "handler timeout (no sendResponse within ${HANDLER_TIMEOUT_SECONDS.toString(10)}s)")
      }
      if (!slot.ok) {
        return jsonError(Response.Status.INTERNAL_ERROR, "handler error: ${slot.errMsg}")
      }

      // 构造响应
      val statusObj: Response.IStatus = Response.Status.lookup(slot.status.toInt()) ?: Response.Status.OK
      val resp: Response
      // A non-empty filePath takes priority over body. If that file is missing, the reply is 404
      // regardless of the status the handler set.
      if (slot.filePath != "") {
        val file = File(slot.filePath)
        if (!file.exists()) {
          return jsonError(Response.Status.NOT_FOUND, "file not found: ${slot.filePath}")
        }
        val fis = FileInputStream(file)
        resp = newFixedLengthResponse(statusObj, slot.contentType, fis, file.length())
      } else {
        resp = newFixedLengthResponse(statusObj, slot.contentType, slot.body)
      }
      addCorsHeaders(resp)
      val headerCount: Int = slot.headerNames.length.toInt()
      for (i in 0 until headerCount) {
        // headerNames and headerValues are parallel arrays walked by the same index. They are
        // added after the CORS headers.
        resp.addHeader(slot.headerNames[i], slot.headerValues[i])
      }
      return resp
    } catch (e: Exception) {
      return jsonError(Response.Status.INTERNAL_ERROR, e.message ?: "internal error")
    }
  }
}
