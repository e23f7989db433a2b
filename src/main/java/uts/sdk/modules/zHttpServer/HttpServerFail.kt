/*
 * Error type for fail callbacks: an IUniError whose errCode is a Number.
 */
package uts.sdk.modules.zHttpServer

import io.dcloud.uniapp.IUniError

interface HttpServerFail : IUniError {
    override var errCode: Number
}
