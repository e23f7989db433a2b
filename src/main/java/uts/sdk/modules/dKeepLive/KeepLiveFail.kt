/*
 * The module's error type: an IUniError that must have a mutable Number errCode.
 */
package uts.sdk.modules.dKeepLive

import io.dcloud.uniapp.IUniError

public interface KeepLiveFail : IUniError {
    override var errCode: Number
}
