/*
 * Module-wide values: the error subject, the code-to-message table that KeepLiveFailImpl uses, and
 * the app context.
 */
package uts.sdk.modules.dKeepLive

import android.content.Context
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA

val UniErrorSubject: String = "d-keep-live";

val KeepLiveErrors: Map<Number, String> = Map(_uA(
    _uA(9010001, "keep-live service start failed"),
    _uA(9010002, "keep-live service stop failed"),
    _uA(9010003, "invalid parameter"),
    _uA(9010004, "operation not supported on this platform")
))

/**
 * Fetched from UTSAndroid on every read; most KeepLive methods do nothing when it is null.
 */
val appContext: Context?
    get() = UTSAndroid.getAppContext()
