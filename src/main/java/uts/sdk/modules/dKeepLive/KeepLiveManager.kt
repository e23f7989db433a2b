/*
 * Runs a foreground keep-alive service and the device resources around it from a single shared
 * object. register starts KeepLiveService with the current title and content as extras, records
 * the start time, and listens for screen on/off and notification-click broadcasts; unregister
 * stops the service, removes both receivers and frees the wake and Wi-Fi locks. KeepLiveService
 * reads the notification fields and backgroundMusicEnabled, and both sides write isRunning.
 * acquireWakeLock, wifilock and startAleraTask each drop the previous instance first, so at most
 * one of each exists. The remaining methods query battery-optimization and notification state or
 * open system screens.
 */
package uts.sdk.modules.dKeepLive

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

object KeepLiveManager {
	
	/**
	 * Kept so that cancleAleraTask can cancel the same alarm it scheduled; cancleAleraTask sets
	 * both back to null.
	 */
	private var alarmManager: AlarmManager? = null
	private var pendingIntent: PendingIntent? = null
	/**
	 * Both receivers are registered at runtime on the context passed in, and are held here so that
	 * unregister can remove them from that context.
	 */
	private var alarmReceiver: KeepLiveAlarmReceiver? = null
	private var screenReceiver: KeepLiveBroadcastReceiver? = null
	
	/**
	 * Sent as an extra by register and updateNotification; KeepLiveService also falls back to this
	 * value when the extra is missing.
	 */
	@JvmStatic
	var title: String = "running"
	@JvmStatic
	var content: String = "running"
	@JvmStatic
	var smallIcon: Int = android.R.drawable.ic_dialog_info
	@JvmStatic
	var largeIcon: Bitmap? = null
	// 背景音乐
	@JvmStatic
	var backgroundMusicEnabled: Boolean = true
	@JvmStatic
	val channelId: String = "keeplive"
	@JvmStatic
	val channelName: String = "keeplive"
	private var wakeLock: PowerManager.WakeLock? = null
	private var wifiLock: WifiManager.WifiLock? = null
	/**
	 * Set to true by register and by the service's onStartCommand, and to false by unregister and
	 * by the service's onDestroy.
	 */
	@JvmStatic
	var isRunning: Boolean = false
	/**
	 * Set to elapsedRealtime on each register. While it is 0, getLiveTime reports 0.
	 */
	private var serviceStartTime: Long = 0L
	/**
	 * Every startForeground call uses this same id, so a rebuilt notification replaces the shown
	 * one and no second one is added.
	 */
	@JvmStatic
	val notificationId: Int = 6234542
	
	// 启动前台服务并注册屏幕/通知点击接收器
	@JvmStatic
	fun register(context: Context) {
		val intent = Intent(context, KeepLiveService::class.java).apply {
			putExtra("title", title)
			putExtra("content", content)
		}
		
		// On API 26+ the service must call startForeground soon after this call.
		// KeepLiveService.onStartCommand does that on every start.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			context.startForegroundService(intent)
		} else {
			context.startService(intent)
		}
		
		// Set as soon as the start is requested, before the service has actually run.
		isRunning = true
		serviceStartTime = SystemClock.elapsedRealtime()
		
		// 🔥 直接创建并注册一个全局接收器
		// A receiver left from an earlier register is dropped first, so each broadcast is handled once.
		screenReceiver?.let { try { context.unregisterReceiver(it) } catch (e: Exception) { } }
		screenReceiver = KeepLiveBroadcastReceiver()
		val intentFilter = IntentFilter().apply {
			addAction(Intent.ACTION_SCREEN_ON)
			addAction(Intent.ACTION_SCREEN_OFF)
			addAction("uts.sdk.modules.dKeepLive.NOTIFICATION_CLICK")
		}
		context.registerReceiver(screenReceiver, intentFilter)
	}
	
	// 停止服务并清理资源
	@JvmStatic
	fun unregister(context: Context) {
		// 停止服务
		val stopIntent = Intent(context, KeepLiveService::class.java)
		context.stopService(stopIntent)
		
		isRunning = false
		
		// 清理屏幕监听接收器
		screenReceiver?.let {
			try {
				context.unregisterReceiver(it)
			} catch (e: Exception) {
				// 忽略
			}
			// Cleared so that a second unregister call skips this block.
			screenReceiver = null
		}
		
		// 清理闹钟接收器
		alarmReceiver?.let {
			try {
				context.unregisterReceiver(it)
			} catch (e: Exception) {
				// 忽略
			}
			alarmReceiver = null
		}
		
		// Only the alarm receiver is removed here; the scheduled alarm and its callback stay until
		// cancleAleraTask is called.
		releaseWakeLock()
		wifiunlock()
	}
	
	/**
	 * A further startService call delivers another onStartCommand, which rebuilds the notification
	 * under the same id and restarts the silent audio if it is enabled.
	 */
	@JvmStatic
	fun updateNotification(context: Context) {
		val intent = Intent(context, KeepLiveService::class.java).apply {
			putExtra("title", title)
			putExtra("content", content)
		}
		context.startService(intent)
	}
	
	// MARK: - Wake Lock

	@JvmStatic
	fun acquireWakeLock(context: Context, type: Int, tag: String) {
		releaseWakeLock() // 释放旧的 WakeLock
		val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
		// 创建 WakeLock
		wakeLock = powerManager.newWakeLock(type, tag)
		// With reference counting off, a single release frees the lock however many times acquire
		// was called, so acquire(timeout) never needs a matching release.
		wakeLock?.setReferenceCounted(false)
		// 持有 WakeLock，保持 CPU 运行
		wakeLock?.acquire()
	}
	
	/**
	 * Overload for callers that pass a generic Number; toInt drops any fraction.
	 */
	@JvmStatic
	fun acquireWakeLock(context: Context, type: Number, tag: String) {
		acquireWakeLock(context, type.toInt(), tag)
	}
	
	// MARK:解锁WakeLock
	@JvmStatic
	fun releaseWakeLock() {
		if (wakeLock != null && wakeLock!!.isHeld) {
			wakeLock!!.release()
		}
		wakeLock = null
	}
	
	// 以超时时间持有当前 WakeLock，Unit: 毫秒
	@JvmStatic
	fun acquire(timeout: Long) {
		wakeLock?.acquire(timeout)
	}
	
	@JvmStatic
	fun acquire(timeout: Number) {
		acquire(timeout.toLong())
	}
	
	/**
	 * Tries up to three screens in turn: the per-app exemption dialog, then the general
	 * battery-optimization list, then this app's details page.
	 */
	@JvmStatic
	fun requestIgnoreBatteryOptimizations(context: Context) {
		try {
			val intent = Intent().apply {
				action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
				data = Uri.parse("package:${context.packageName}")
				addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			}
			context.startActivity(intent)
		} catch (e: Exception) {
			// 某些设备可能不允许直接请求，引导至设置列表
			try {
				val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
					addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				}
				context.startActivity(intent)
			} catch (ex: Exception) {
				goAndroidSystemAppSetting(context)
			}
		}
	}
	
	/**
	 * 检查App是否在电池优化白名单中
	 */
	@JvmStatic
	fun isIgnoringBatteryOptimizations(context: Context): Boolean {
		// Before API 23 there is no battery optimization to query, so the method reports false.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
			return powerManager.isIgnoringBatteryOptimizations(context.packageName)
		}
		return false
	}
	
	@JvmStatic
	fun checkAppNotification(context: Context): Boolean {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			return notificationManager.areNotificationsEnabled()
		}
		// Below API 26 the method does not check and reports notifications as enabled.
		return true
	}
	
	@JvmStatic
	fun goNotificationSetting(context: Context) {
		val intent = Intent().apply {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
				putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
			} else {
				action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
				data = Uri.parse("package:${context.packageName}")
			}
			addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		}
		context.startActivity(intent)
	}
	
	@JvmStatic
	fun hideRecentTask(context: Context, hide:Boolean){
		try {
			val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
			if(hide){
				val task = am.appTasks?.firstOrNull()
				task?.setExcludeFromRecents(true)
			}
		}catch (_: Exception){
		
		}
	}
	
	
	@JvmStatic
	fun toBackground(context: Context) {
		val home = Intent(Intent.ACTION_MAIN)
		home.addCategory(Intent.CATEGORY_HOME)
		home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
		// activity 的 context不需要 设置FLAG_ACTIVITY_NEW_TASK，普通的 context需要这个标记
		context.startActivity(home)
	}
	
	
	@JvmStatic
	fun doStartApplicationWithPackageName(context: Context, pkg: String) {
		// 通过包名获取该APP的启动 Intent，未安装或无启动页时为 null
		val launchIntent = context.packageManager.getLaunchIntentForPackage(pkg)
		// When the package is not installed or has no launcher activity, the method does nothing.
		if (launchIntent != null) {
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(launchIntent)
		}
	}
	
	// 跳转手机设置中的 本App的设置页面
	@JvmStatic
	fun goAndroidSystemAppSetting(context: Context) {
		val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
			data = Uri.parse("package:${context.packageName}")
			addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		}
		context.startActivity(intent)
	}
	
	@JvmStatic
	fun wifilock(context: Context){
		wifiunlock()
		val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "d-keep-live:wifilock")
		wifiLock?.acquire()
	}
	
	@JvmStatic
	fun wifiunlock(){
		wifiLock?.let {
			if (it.isHeld) {
				it.release()
			}
		}
		wifiLock = null
	}
	
	/**
	 * 启动定时任务
	 * @param context 上下文
	 * @param delay 第一次执行延时时间 Unit: 毫秒
	 * @param interval 之后每次执行间隔时间 Unit: 毫秒
	 * @param callback 定时回调
	 */
	@JvmStatic
	fun startAleraTask(context: Context, delay: Long, interval: Long, callback:() -> Unit){
		// Clears the earlier alarm, PendingIntent and callback, so only one schedule and one
		// callback are active at a time.
		cancleAleraTask()
		alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		KeepLiveAlarmReceiver.callback = callback
		// cancleAleraTask leaves the receiver registered, so the earlier receiver is removed here
		// before a new one is added.
		alarmReceiver?.let { try { context.unregisterReceiver(it) } catch (e: Exception) { } }
		alarmReceiver = KeepLiveAlarmReceiver()
		context.registerReceiver(
			alarmReceiver,
			IntentFilter("uts.sdk.modules.dKeepLive.ALARM")
		)
		val intent = Intent(context, KeepLiveAlarmReceiver::class.java).apply {
			action = "uts.sdk.modules.dKeepLive.ALARM" // 显式设置 action（即使 filter 已处理）
		}
		// With request code 0 and FLAG_UPDATE_CURRENT, each call gets back the same PendingIntent
		// slot rather than a new one. FLAG_IMMUTABLE is required on API 31+.
		pendingIntent = PendingIntent.getBroadcast(
			context,
			0,
			intent,
			PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
		)
		// For example, delay 5000 with interval 60000 fires first 5 s from now on the elapsed
		// clock, which keeps counting during sleep, then about every minute. The WAKEUP type wakes
		// the device, and since API 19 the repeat times are inexact.
		val firstTriggerTime = SystemClock.elapsedRealtime() + delay
		
		// 重复闹钟
		alarmManager?.setRepeating(
			AlarmManager.ELAPSED_REALTIME_WAKEUP,
			firstTriggerTime,
			interval,
			pendingIntent!!
		)
	}
	
	@JvmStatic
	fun startAleraTask(context: Context, delay: Number, interval: Number, callback:() -> Unit){
		startAleraTask(context, delay.toLong(), interval.toLong(), callback)
	}
	
	@JvmStatic
	fun cancleAleraTask(){
		// Cancels both the schedule in AlarmManager and the PendingIntent itself.
		pendingIntent?.let { intent ->
			alarmManager?.cancel(intent)
			intent.cancel()
		}
		pendingIntent = null
		alarmManager = null
		KeepLiveAlarmReceiver.callback = null
	}
	
	@JvmStatic
	fun getLiveTime(): Long {
		// For example, register at elapsed 10000 and a call at 70000 returns 60000 ms. unregister
		// does not reset the start time, so the value keeps growing after the service stops.
		return if (serviceStartTime == 0L) 0L else SystemClock.elapsedRealtime() - serviceStartTime
	}
}
