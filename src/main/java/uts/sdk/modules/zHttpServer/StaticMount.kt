package uts.sdk.modules.zHttpServer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 静态资源挂载项（如 { prefix: "/ui", dir: "/storage/xxx/www" }）
 */
open class StaticMount (
    @JsonNotNull
    open var prefix: String,
    @JsonNotNull
    open var dir: String,
    @JsonNotNull
    open var index: String
) : UTSObject() {
}
