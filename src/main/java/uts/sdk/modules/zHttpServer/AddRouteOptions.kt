/*
 * Bundles an HTTP method, a path and a handler taking an HttpRequest; none may be null.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AddRouteOptions (
    @JsonNotNull
    open var method: String,
    @JsonNotNull
    open var path: String,
    @JsonNotNull
    open var handler: (request: HttpRequest) -> Unit
) : UTSObject() {
}
