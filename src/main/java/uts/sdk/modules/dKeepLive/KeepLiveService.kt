/*
 * Runs as a foreground service that holds an ongoing low-priority notification. Each start request
 * reads title and content from the intent, or from KeepLiveManager when the extras are absent. It
 * then makes sure the channel exists, posts the notification through startForeground with the
 * manager's id and, if backgroundMusicEnabled is set, loops a muted raw audio resource. onDestroy
 * releases the player and clears KeepLiveManager.isRunning.
 */
package uts.sdk.modules.dKeepLive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder

import androidx.core.app.NotificationCompat

class KeepLiveService : Service() {
	
	/**
	 * Static callback slots that other code assigns; none of this service's own methods call them.
	 */
	companion object {
		var onScreenStateChange: ((Boolean) -> Unit)? = null
		var onBackgroundChange: ((Boolean) -> Unit)? = null
		var onNotificationClick: ((String) -> Unit)? = null
	}
	
	
	private var mediaPlayer: MediaPlayer? = null
	
	override fun onBind(intent: Intent?): IBinder? {
		return null
	}
	
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		KeepLiveManager.isRunning = true
		// A START_STICKY restart may deliver a null intent, so the manager's current fields are
		// used instead.
		val title = intent?.getStringExtra("title") ?: KeepLiveManager.title
		val content = intent?.getStringExtra("content") ?: KeepLiveManager.content
		val channelId = KeepLiveManager.channelId
		val notificationId = KeepLiveManager.notificationId
		// Runs on every start; creating a channel that already exists does not add a second one.
		createNotificationChannel(channelId)
		val notification = buildNotification(title, content, channelId)
		startForeground(notificationId, notification)
		if (KeepLiveManager.backgroundMusicEnabled) {
			startSilentAudio()
		}
		// 使用 START_STICKY 让服务在内存不足被杀后尝试重启
		return START_STICKY
	}
	
	
	private fun createNotificationChannel(channelId: String) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			
			// IMPORTANCE_MIN keeps the notification silent and collapsed where the platform allows
			// it.
			val channel = NotificationChannel(
					channelId,
					KeepLiveManager.channelName,
					NotificationManager.IMPORTANCE_MIN  // 最低重要性
				)
			
			val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.createNotificationChannel(channel)
		}
	}
	
	private fun buildNotification(title: String, content: String, channelId: String): Notification {
		// 创建点击通知的 Intent
		val notificationClickIntent = Intent(this, KeepLiveBroadcastReceiver::class.java).apply {
			action = "uts.sdk.modules.dKeepLive.NOTIFICATION_CLICK"
		}
		// Targets KeepLiveBroadcastReceiver with the click action that register also listens for;
		// FLAG_UPDATE_CURRENT reuses the same PendingIntent on each rebuild.
		val pendingIntent = PendingIntent.getBroadcast(
			this,
			0,
			notificationClickIntent,
			PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
		)
		val builder = NotificationCompat.Builder(this, channelId)
			.setContentTitle(title)
			.setContentText(content)
			.setSmallIcon(KeepLiveManager.smallIcon)
			.setOngoing(true)
			.setPriority(NotificationCompat.PRIORITY_MIN)
			.setContentIntent(pendingIntent)
		KeepLiveManager.largeIcon?.let {
			builder.setLargeIcon(it)
		}
		return builder.build()
	}
	
	// 背景静音音频（关键保活！）
	private fun startSilentAudio() {
		// Stops any earlier player first, so repeated onStartCommand calls do not leave extra
		// players running.
		stopSilentAudio()
		try {
			// The resource is looked up by name at runtime. If the app does not ship it, resId is
			// 0 and no audio plays.
			val resId = resources.getIdentifier("keeplive_silent", "raw", packageName)
			if (resId != 0) {
				mediaPlayer = MediaPlayer.create(this, resId).apply {
					isLooping = true
					setVolume(0f, 0f)
					start()
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
	
	private fun stopSilentAudio() {
		try{
			mediaPlayer?.apply {
				if (isPlaying) stop()
				release()
			}
			mediaPlayer = null
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
	
	override fun onDestroy() {
		super.onDestroy()
		stopSilentAudio()
		KeepLiveManager.isRunning =false
	}
}
