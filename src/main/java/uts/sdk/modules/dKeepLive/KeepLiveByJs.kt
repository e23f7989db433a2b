/*
 * Gives the JS bridge a ByJs entry point for every KeepLive method, and each one delegates to the
 * inherited method. Methods that take plain values pass their arguments straight through. Methods
 * that take a UTSCallback convert it to the Kotlin function type the base method expects. The
 * wrapper is stored in the callback's fnJS, so later calls with the same UTSCallback reuse that
 * wrapper instead of building a new one.
 */
package uts.sdk.modules.dKeepLive

import io.dcloud.uts.UTSCallback

open class KeepLiveByJs : KeepLive() {

    // JS API同步方法
    open fun setTitleByJs(title: String) {
        setTitle(title)
    }

    open fun setContentByJs(content: String) {
        setContent(content)
    }

    open fun setSmallIconByJs(icon: String) {
        setSmallIcon(icon)
    }

    open fun setLargeIconByJs(icon: String) {
        setLargeIcon(icon)
    }

    open fun setBackgroundMusicEnabledByJs(enabled: Boolean) {
        setBackgroundMusicEnabled(enabled)
    }

    open fun updateNotificationByJs() {
        updateNotification()
    }

    open fun checkAppNotificationByJs(): Boolean {
        return checkAppNotification()
    }

    open fun onOpenNotificationSettingByJs(callback: UTSCallback) {
        // On the first call fnJS is null, so a one-argument wrapper that forwards the Boolean to
        // callback.invoke is stored and returned. Later calls find fnJS set and pass it on
        // directly.
        onOpenNotificationSetting(if (callback.fnJS != null) {
            callback.fnJS as (Boolean) -> Unit
        } else {
            callback.fnJS = fun(v: Boolean) {
                callback.invoke(v)
            }
            callback.fnJS as (Boolean) -> Unit
        })
    }

    open fun goNotificationSettingByJs() {
        goNotificationSetting()
    }

    /**
     * Unlike most entries here, this can throw KeepLiveFailImpl when there is no app context.
     */
    open fun registerByJs() {
        register()
    }

    open fun unregisterByJs() {
        unregister()
    }

    open fun isRunningByJs(): Boolean {
        return isRunning()
    }

    open fun restartByJs() {
        restart()
    }

    open fun setWakeLockByJs(type: Int, tag: String) {
        setWakeLock(type, tag)
    }

    open fun acquireByJs(timeout: Long) {
        acquire(timeout)
    }

    open fun releaseAcquireByJs() {
        releaseAcquire()
    }

    open fun requestIgnoreBatteryOptimizationsByJs() {
        requestIgnoreBatteryOptimizations()
    }

    open fun isIgnoringBatteryOptimizationsByJs(): Boolean {
        return isIgnoringBatteryOptimizations()
    }

    open fun onStartCSystemTimerByJs(interval: Number, callback: UTSCallback) {
        // This is the zero-argument form: each interval tick becomes callback.invoke() with no
        // arguments.
        onStartCSystemTimer(interval, if (callback.fnJS != null) {
            callback.fnJS as () -> Unit
        } else {
            callback.fnJS = fun() {
                callback.invoke()
            }
            callback.fnJS as () -> Unit
        })
    }

    open fun cancelCSystemTimerByJs() {
        cancelCSystemTimer()
    }

    open fun clearAllCTimerByJs() {
        clearAllCTimer()
    }

    open fun startAleraTaskByJs(delay: Long, interval: Long, callback: UTSCallback) {
        // The cached wrapper is handed to KeepLiveManager.startAleraTask, so it stays referenced
        // for as long as the manager keeps it.
        startAleraTask(delay, interval, if (callback.fnJS != null) {
            callback.fnJS as () -> Unit
        } else {
            callback.fnJS = fun() {
                callback.invoke()
            }
            callback.fnJS as () -> Unit
        })
    }

    open fun cancelAleraTaskByJs() {
        cancelAleraTask()
    }

    open fun onAddBackgroundCallbackByJs(callback: UTSCallback) {
        // Because fnJS is reused, registering the same UTSCallback twice installs the same
        // function object, not two separate wrappers.
        onAddBackgroundCallback(if (callback.fnJS != null) {
            callback.fnJS as (Boolean) -> Unit
        } else {
            callback.fnJS = fun(isBackground: Boolean) {
                callback.invoke(isBackground)
            }
            callback.fnJS as (Boolean) -> Unit
        })
    }

    open fun onAddScreenListenerCallbackByJs(callback: UTSCallback) {
        // isScreenOn arrives as true from ACTION_SCREEN_ON and false from ACTION_SCREEN_OFF, by
        // way of KeepLiveBroadcastReceiver.
        onAddScreenListenerCallback(if (callback.fnJS != null) {
            callback.fnJS as (Boolean) -> Unit
        } else {
            callback.fnJS = fun(isScreenOn: Boolean) {
                callback.invoke(isScreenOn)
            }
            callback.fnJS as (Boolean) -> Unit
        })
    }

    open fun onAddNotificationClickListenerByJs(callback: UTSCallback) {
        // The String wrapper passes the receiver's fixed "notification_clicked" value on to JS.
        onAddNotificationClickListener(if (callback.fnJS != null) {
            callback.fnJS as (String) -> Unit
        } else {
            callback.fnJS = fun(result: String) {
                callback.invoke(result)
            }
            callback.fnJS as (String) -> Unit
        })
    }

    open fun getLiveTimeByJs(): Number {
        return getLiveTime()
    }

    open fun hideRecentTaskByJs(hide: Boolean) {
        hideRecentTask(hide)
    }

    open fun toBackgroundByJs() {
        toBackground()
    }

    open fun doStartApplicationWithPackageNameByJs(pkg: String) {
        doStartApplicationWithPackageName(pkg)
    }

    open fun goAndroidSystemAppSettingByJs() {
        goAndroidSystemAppSetting()
    }

    open fun wifilockByJs() {
        wifilock()
    }

    open fun wifiunlockByJs() {
        wifiunlock()
    }
}
