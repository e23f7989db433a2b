/*
 * Declares the typed options for stopping the server, with optional success, fail and complete
 * callbacks.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.UTSObject

open class StopServerOptions(
  open var success: (() -> Unit)? = null,
  open var fail: ((res: HttpServerFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
