/*
 * Same shape as AddRouteOptions: HTTP method, path and a non-null handler taking HttpRequest.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RouteEntry (
    @JsonNotNull
    open var method: String,
    @JsonNotNull
    open var path: String,
    @JsonNotNull
    open var handler: (request: HttpRequest) -> Unit
) : UTSObject() {
}
