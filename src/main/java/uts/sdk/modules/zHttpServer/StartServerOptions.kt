/*
 * Start options with an optional port and optional success, fail and complete callbacks; complete
 * receives Any.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.UTSObject

open class StartServerOptions (
    open var port: Number? = null,
    open var success: ((result: StartServerResult) -> Unit)? = null,
    open var fail: ((error: HttpServerFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null
) : UTSObject() {
}
