/*
 * Builds a module error from a code, taking the subject and message from the shared values in
 * Index.
 */
package uts.sdk.modules.dKeepLive

import io.dcloud.uniapp.UniError

open class KeepLiveFailImpl : UniError, KeepLiveFail {
    constructor(errCode: Number) : super() {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
        // A code missing from KeepLiveErrors leaves errMsg empty.
        this.errMsg = KeepLiveErrors[errCode] ?: ""
    }

    override lateinit var errCode: Number
}
