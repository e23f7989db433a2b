/*
 * Mirrors HttpRequest as a UTSJSONObject. The fields are lateinit rather than constructor
 * parameters, so each must be assigned before it is read, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class HttpRequestJSONObject : UTSJSONObject() {
    open lateinit var requestId: String
    open lateinit var method: String
    open lateinit var uri: String
    open lateinit var headers: UTSJSONObject
    open lateinit var params: UTSJSONObject
    open lateinit var body: String
    open lateinit var bodyFilePath: String
    open lateinit var files: UTSArray<UploadFile>
    open lateinit var formData: UTSJSONObject
    open lateinit var remoteIp: String
}
