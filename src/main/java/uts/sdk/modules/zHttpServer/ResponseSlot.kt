/*
 * Mutable reply record whose defaults are ok false, status 200, DEFAULT_CONTENT_TYPE, and empty
 * body and file path.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.UTSArray

// 响应槽
open class ResponseSlot {
    open var ok: Boolean = false
    open var errMsg: String = ""
    open var status: Number = 200
    open var contentType: String = DEFAULT_CONTENT_TYPE
    open var body: String = ""
    open var filePath: String = ""
    // 简单的 header 列表（parallel arrays）
    open var headerNames: UTSArray<String> = UTSArray()
    /**
     * Paired by index with headerNames.
     */
    open var headerValues: UTSArray<String> = UTSArray()
}
