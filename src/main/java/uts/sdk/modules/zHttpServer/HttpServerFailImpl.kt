package uts.sdk.modules.zHttpServer

import io.dcloud.uniapp.UniError

// HTTP Server错误类 - 实现 HttpServerFail 接口
open class HttpServerFailImpl (
    errCode: Number,
    detail: String = ""
) : UniError(), HttpServerFail {
    override lateinit var errCode: Number

    init {
        errSubject = UniErrorSubject
        this.errCode = errCode
        // A code missing from HttpServerErrors falls back to 未知错误; an empty detail still leaves a
        // trailing ": ".
        errMsg = (HttpServerErrors.get(errCode) ?: "未知错误") + ": " + detail
    }
}
