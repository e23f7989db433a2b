/*
 * Carries one request's data to a handler: id, method, URI, headers, params, body text or body
 * file path, uploaded files, form data and client IP. Every field is non-null, so absent parts
 * must be empty values.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class HttpRequest (
    @JsonNotNull
    open var requestId: String,
    @JsonNotNull
    open var method: String,
    @JsonNotNull
    open var uri: String,
    @JsonNotNull
    open var headers: UTSJSONObject,
    @JsonNotNull
    open var params: UTSJSONObject,
    @JsonNotNull
    open var body: String,
    @JsonNotNull
    open var bodyFilePath: String,
    @JsonNotNull
    open var files: UTSArray<UploadFile>,
    @JsonNotNull
    open var formData: UTSJSONObject,
    @JsonNotNull
    open var remoteIp: String
) : UTSObject() {
}
