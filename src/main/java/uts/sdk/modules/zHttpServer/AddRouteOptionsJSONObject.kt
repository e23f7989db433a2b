/*
 * Holds the same three fields as a UTSJSONObject, with the handler as an untyped UTSCallback.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class AddRouteOptionsJSONObject : UTSJSONObject() {
    open lateinit var method: String
    open lateinit var path: String
    open lateinit var handler: UTSCallback
}
