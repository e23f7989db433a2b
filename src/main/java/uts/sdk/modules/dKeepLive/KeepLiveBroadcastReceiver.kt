/*
 * Turns screen-on, screen-off and notification-click broadcasts into calls on KeepLiveService's
 * shared hooks, which KeepLive forwards to its stored callbacks. A hook that is not set and any
 * other action are ignored.
 */
package uts.sdk.modules.dKeepLive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class KeepLiveBroadcastReceiver : BroadcastReceiver {
    constructor() : super()

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_SCREEN_ON -> {
                KeepLiveService.onScreenStateChange?.invoke(true)
            }
            Intent.ACTION_SCREEN_OFF -> {
                KeepLiveService.onScreenStateChange?.invoke(false)
            }
            "uts.sdk.modules.dKeepLive.NOTIFICATION_CLICK" -> {
                // Sends the fixed text "notification_clicked" instead of any data from the intent.
                KeepLiveService.onNotificationClick?.invoke("notification_clicked")
            }
        }
    }
}
