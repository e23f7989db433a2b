/*
 * Exposes keep-alive features as instance methods that mostly read the app context and pass it to
 * KeepLiveManager, doing nothing when the context is null. Notification appearance, wake locks,
 * battery settings, alarm tasks and Wi-Fi locks all go through that manager, whose state every
 * instance shares. Event callbacks take two steps: an onAdd method stores the caller's function in
 * a private field and installs a forwarder on one of KeepLiveService's hooks, which the broadcast
 * receivers invoke. register and unregister install and clear those hooks. The interval timer is
 * held per instance, with at most one handle.
 */
package uts.sdk.modules.dKeepLive

import android.graphics.BitmapFactory
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.clearInterval
import io.dcloud.uts.setInterval
import io.dcloud.uts.times

open class KeepLive {
    /**
     * Caller functions stored per instance; the forwarders read these fields when an event
     * arrives, so replacing a field takes effect without reinstalling the forwarder.
     */
    private var systemTimerCallback: (() -> Unit)? = null
    private var backgroundCallback: ((Boolean) -> Unit)? = null
    private var screenCallback: ((Boolean) -> Unit)? = null
    private var notificationClickCallback: ((String) -> Unit)? = null
    /**
     * Handle returned by setInterval; it is null when no timer is running.
     */
    private var timerHandle: Number? = null

    // 设置通知标题
    open fun setTitle(title: String) {
        KeepLiveManager.title = title
    }

    // 设置通知内容
    open fun setContent(content: String) {
        KeepLiveManager.content = content
    }

    // 设置通知小图标
    open fun setSmallIcon(icon: String) {
        appContext?.let { ctx ->
            val resId = ctx.resources.getIdentifier(icon, "drawable", ctx.packageName)
            // getIdentifier returns 0 for an unknown name, so a bad name leaves the previous icon
            // in place.
            if (resId != 0) {
                KeepLiveManager.smallIcon = resId
            }
        }
    }

    // 设置通知大图标
    open fun setLargeIcon(icon: String) {
        appContext?.let { ctx ->
            val resId = ctx.resources.getIdentifier(icon, "drawable", ctx.packageName)
            if (resId != 0) {
                // Stores a decoded Bitmap, while the small icon is stored as a resource id.
                KeepLiveManager.largeIcon = BitmapFactory.decodeResource(ctx.resources, resId)
            }
        }
    }

    // 启用/禁用后台音乐播放
    open fun setBackgroundMusicEnabled(enabled: Boolean) {
        KeepLiveManager.backgroundMusicEnabled = enabled
    }

    // 更新通知信息
    open fun updateNotification() {
        appContext?.let { KeepLiveManager.updateNotification(it) }
    }

    // 检查应用是否开启通知权限
    open fun checkAppNotification(): Boolean {
        // Returns false both when notifications are off and when no context is available.
        return appContext?.let { KeepLiveManager.checkAppNotification(it) } ?: false
    }

    // 打开通知设置页面
    open fun onOpenNotificationSetting(callback: (Boolean) -> Unit) {
        // The callback reports only whether a context existed to open the settings screen, not
        // what the user chose there.
        appContext?.let { 
            KeepLiveManager.goNotificationSetting(it)
            callback(true)
        } ?: callback(false)
    }

    // 跳转至通知设置页面
    open fun goNotificationSetting() {
        appContext?.let { KeepLiveManager.goNotificationSetting(it) }
    }

    // 注册应用保活服务
    open fun register() {
        // Unlike the other methods, this one throws when the context is null; code 9010001 maps to
        // "keep-live service start failed".
        val ctx = appContext ?: throw KeepLiveFailImpl(9010001)
        // 设置回调
        KeepLiveService.onScreenStateChange = { isScreenOn ->
            screenCallback?.invoke(isScreenOn)
        }
        // The hooks forward to the fields instead of capturing the callbacks, so callbacks added
        // before or after register are delivered either way.
        KeepLiveService.onNotificationClick = {
            notificationClickCallback?.invoke(it)
        }
        KeepLiveService.onBackgroundChange = { isBackground ->
            backgroundCallback?.invoke(isBackground)
        }
        // 注册保活服务
        KeepLiveManager.register(ctx)
    }

    // 注销应用保活服务
    open fun unregister() {
        // Without a context nothing is stopped and the hooks stay installed.
        appContext?.let { ctx ->
            KeepLiveManager.unregister(ctx)
            KeepLiveService.onScreenStateChange = null
            KeepLiveService.onNotificationClick = null
            KeepLiveService.onBackgroundChange = null
        }
    }

    // 判断应用保活服务是否正在运行
    open fun isRunning(): Boolean {
        return KeepLiveManager.isRunning
    }

    // 重启应用保活服务
    open fun restart() {
        // Restart goes through unregister and then register, so the hooks are cleared and
        // installed again along with the service.
        appContext?.let {
            unregister()
            register()
        }
    }

    // 设置WakeLock
    open fun setWakeLock(type: Int, tag: String) {
        appContext?.let { KeepLiveManager.acquireWakeLock(it, type, tag) }
    }

    // 申请WakeLock
    open fun acquire(timeout: Long) {
        KeepLiveManager.acquire(timeout)
    }

    // 释放WakeLock
    open fun releaseAcquire() {
        KeepLiveManager.releaseWakeLock()
    }

    // 申请忽略电池优化
    open fun requestIgnoreBatteryOptimizations() {
        appContext?.let { KeepLiveManager.requestIgnoreBatteryOptimizations(it) }
    }

    // 检查是否已忽略电池优化
    open fun isIgnoringBatteryOptimizations(): Boolean {
        return appContext?.let { KeepLiveManager.isIgnoringBatteryOptimizations(it) } ?: false
    }

    // 监听系统定时器
    open fun onStartCSystemTimer(interval: Number, callback: () -> Unit) {
        // Cancelling first keeps at most one interval running per instance.
        cancelCSystemTimer()
        systemTimerCallback = callback
        // interval is given in seconds; for example, 5 becomes 5 * 1000 = 5000 ms between calls.
        timerHandle = setInterval({ systemTimerCallback?.invoke() }, interval * 1000)
    }

    // 关闭系统定时器
    open fun cancelCSystemTimer() {
        // When no timer is running, this only resets both fields to null.
        timerHandle?.let { clearInterval(it) }
        timerHandle = null
        systemTimerCallback = null
    }

    // 清除所有定时器
    open fun clearAllCTimer() {
        // Only this instance's system timer is cleared; alarm tasks need cancelAleraTask.
        cancelCSystemTimer()
    }

    // 开始定时任务
    open fun startAleraTask(delay: Long, interval: Long, callback: () -> Unit) {
        appContext?.let { KeepLiveManager.startAleraTask(it, delay, interval, callback) }
    }

    // 取消定时任务
    open fun cancelAleraTask() {
        KeepLiveManager.cancleAleraTask()
    }

    // 添加后台状态变化回调
    open fun onAddBackgroundCallback(callback: (Boolean) -> Unit) {
        backgroundCallback = callback
        // Overwrites whatever forwarder is on the shared hook, so the last instance to call this
        // wins.
        KeepLiveService.onBackgroundChange = { isBackground ->
            backgroundCallback?.invoke(isBackground)
        }
        // Pause reports true (in the background) and resume reports false; each call registers one
        // more listener pair with UTSAndroid.
        UTSAndroid.onAppActivityPause { KeepLiveService.onBackgroundChange?.invoke(true) }
        UTSAndroid.onAppActivityResume { KeepLiveService.onBackgroundChange?.invoke(false) }
    }

    // 添加屏幕监听回调
    open fun onAddScreenListenerCallback(callback: (Boolean) -> Unit) {
        screenCallback = callback
        // As with the background hook, this replaces the single global slot.
        KeepLiveService.onScreenStateChange = { isScreenOn ->
            screenCallback?.invoke(isScreenOn)
        }
    }

    // 添加通知栏保活点击监听
    open fun onAddNotificationClickListener(callback: (String) -> Unit) {
        notificationClickCallback = callback
        // Receives the string that the broadcast receiver passes on a notification click.
        KeepLiveService.onNotificationClick = {
            notificationClickCallback?.invoke(it)
        }
    }

    // 获取KeepLive运行的时间
    open fun getLiveTime(): Number {
        return KeepLiveManager.getLiveTime()
    }

    // 将最近任务列表中的任务隐藏
    open fun hideRecentTask(hide: Boolean) {
        appContext?.let { KeepLiveManager.hideRecentTask(it, hide) }
    }

    // APP运行到后台
    open fun toBackground() {
        appContext?.let { KeepLiveManager.toBackground(it) }
    }

    // 通过包名启动程序
    open fun doStartApplicationWithPackageName(pkg: String) {
        appContext?.let { KeepLiveManager.doStartApplicationWithPackageName(it, pkg) }
    }

    // 直接跳到Android系统的APP设置界面
    open fun goAndroidSystemAppSetting() {
        appContext?.let { KeepLiveManager.goAndroidSystemAppSetting(it) }
    }

    // 为App的Wifi-Lock加锁
    open fun wifilock() {
        appContext?.let { KeepLiveManager.wifilock(it) }
    }

    // 为App的Wifi-Lock解锁
    open fun wifiunlock() {
        KeepLiveManager.wifiunlock()
    }
}
