/*
 * Keeps the stopServer success, fail and complete callbacks as untyped UTSCallback fields on a
 * JSON object.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * stopServer 参数的运行时 JSONObject 容器
 */
open class StopServerOptionsJSONObject : UTSJSONObject() {
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
