/*
 * Success-callback payload carrying a port number and an address string, both non-null.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartServerResult (
    @JsonNotNull
    open var port: Number,
    @JsonNotNull
    open var address: String
) : UTSObject() {
}
