/*
 * JSON-object form of StartServerOptions; each field defaults to null and callbacks are untyped
 * UTSCallback values.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartServerOptionsJSONObject : UTSJSONObject() {
    open var port: Number? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
