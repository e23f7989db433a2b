// Stand-in for the UTS host runtime (io.dcloud.uniapp), which is not served by any registry.
// Only the members that the modules call.
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errMsg: String
    val errCode: Number
}

open class UniError : Throwable(), IUniError {
    override var errSubject: String = ""
    override var errMsg: String = ""
    override open var errCode: Number = 0

    override val message: String?
        get() = errMsg
}
