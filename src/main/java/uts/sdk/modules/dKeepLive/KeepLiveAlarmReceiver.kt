/*
 * Runs the one shared callback when a broadcast with the module's alarm action arrives; every
 * other action is ignored.
 */
package uts.sdk.modules.dKeepLive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class KeepLiveAlarmReceiver : BroadcastReceiver {
    constructor() : super()

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "uts.sdk.modules.dKeepLive.ALARM") {
            // 使用静态变量存储回调
            callback?.invoke()
        }
    }

    companion object {
        /**
         * A single process-wide slot; while it is null, alarms do nothing.
         */
        var callback: (() -> Unit)? = null
    }
}
