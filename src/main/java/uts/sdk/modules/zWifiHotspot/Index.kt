/*
 * Keeps module-level hotspot state and starts a local network for the callback. It reuses an
 * active one, else tries to create a Wi-Fi P2P group, and falls back to LocalOnlyHotspot when P2P
 * cannot start. stopNativeHotspot tears down both kinds and clears the shared state, which makes
 * the next start build a new network. The ByJs functions are thin bridges for script callers.
 */
package uts.sdk.modules.zWifiHotspot

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.charAt
import io.dcloud.uts.console
import io.dcloud.uts.replace

import java.security.SecureRandom

/**
 * 原生 P2P & LocalOnlyHotspot 状态管理
 */
var _activeSsid: String = ""
var _activePassword: String = ""
var _reservation: WifiManager.LocalOnlyHotspotReservation? = null
var _isP2pActive: Boolean = false
var _p2pChannel: WifiP2pManager.Channel? = null


val startNativeHotspot = fun(callback: (HotspotStartResult) -> Unit) {
	// Reuse needs both an active flag or reservation and a non-empty SSID; this file never sets
	// the SSID itself, it only clears it.
	if ((_isP2pActive || null != _reservation) && _activeSsid.length > 0) {
		console.log("[z-wifi-hotspot] 🔄 复用已在运行的本地热点: SSID=" + _activeSsid)
		callback.invoke(HotspotStartResult(true, "复用当前热点", _activeSsid, _activePassword))
		return
	}

	val context = UTSAndroid.getAppContext()
	if (context == null) {
		callback.invoke(HotspotStartResult(false, "Context 为空", "", ""))
		return
	}

	try {
		val wifiP2pManager = context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
		if (wifiP2pManager != null) {
			// The main looper makes the P2P listeners run on the main thread.
			val ch = wifiP2pManager.initialize(context, Looper.getMainLooper(), null)
			if (ch != null) {
				_p2pChannel = ch
				// The null listener means the removal is not awaited before createGroup is issued.
				wifiP2pManager.removeGroup(ch, null) // 清空旧有的残留

				console.log("[z-wifi-hotspot] 🚀 正在通过 Wi-Fi P2P 创建独立局域网 Group...")
				// WifiP2pConfig.Builder exists only from Android Q, so older versions go straight
				// to the default createGroup.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					try {
						// 随机生成 8 位口令
						val random = SecureRandom()
						var randomSuffix = ""
						for (i in 0 until 8) {
							// nextInt(55) gives an index from 0 to 54 into the pool below,
							// producing an 8-character passphrase.
							val rIdx = random.nextInt(55) // 字符池下标
							randomSuffix += "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".charAt(rIdx)
						}
						val brand = if (Build.MODEL != null) Build.MODEL else "Phone"
						// Spaces are stripped from the model, e.g. "Pixel 7" gives
						// "DIRECT-ScPixel7"; if the builder rejects the name or passphrase, the
						// exception leads to the default group.
						val customSsid = "DIRECT-Sc" + brand.replace(" ", "")
						val customPwd = randomSuffix

						val b = WifiP2pConfig.Builder()
						b.setNetworkName(customSsid)
						b.setPassphrase(customPwd)
						val customConfig = b.build()

						console.log("[z-wifi-hotspot] 📱 使用自定义随传热点名称: " + customSsid)
						wifiP2pManager.createGroup(ch, customConfig, P2pActionListener(callback, wifiP2pManager, ch))
						// Returning here keeps the LocalOnlyHotspot fallback from also starting.
						return
					} catch (customError: Exception) {
						console.warn("[z-wifi-hotspot] 自定义 P2P Config 异常，降级默认 createGroup: " + customError)
					}
				}
				// Without a config, the system chooses the group name and passphrase.
				wifiP2pManager.createGroup(ch, P2pActionListener(callback, wifiP2pManager, ch))
				return
			}
		}
	} catch (p2pInitErr: Exception) {
		console.warn("[z-wifi-hotspot] P2P 初始化跳过: " + p2pInitErr)
	}

	// Reached when there is no P2P manager, initialize returns null, or P2P setup throws.
	startLocalOnlyHotspotInternal(callback)
}

val stopNativeHotspot = fun() {
	console.log("[z-wifi-hotspot] 🛑 正在停止所有原生离线热点 (Wi-Fi P2P & LocalOnlyHotspot)...")

	// 1. 停止 Wi-Fi P2P Group
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		try {
			val wifiP2pManager = context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
			if (wifiP2pManager != null) {
				// A fresh channel is made when none is stored, so removeGroup is still attempted.
				val ch = _p2pChannel ?: wifiP2pManager.initialize(context, Looper.getMainLooper(), null)
				if (ch != null) {
					wifiP2pManager.removeGroup(ch, null)
					console.log("[z-wifi-hotspot] 🛑 已调用 removeGroup 移除 Wi-Fi P2P Group")
				}
			}
		} catch (e: Exception) {
			console.warn("[z-wifi-hotspot] ⚠️ removeGroup 异常: " + e)
		}
	}
	// The flags are cleared even if removeGroup threw.
	_isP2pActive = false
	_p2pChannel = null

	// 2. 停止 Android 系统 LocalOnlyHotspot 保留句柄实例
	if (null != _reservation) {
		try {
			_reservation?.close()
			console.log("[z-wifi-hotspot] 🛑 已安全释放 LocalOnlyHotspotReservation")
		} catch (e: Exception) {
			// 安全吞没
		}
		_reservation = null
	}
	// An empty SSID turns off the reuse check in startNativeHotspot.
	_activeSsid = ""
	_activePassword = ""
}

/**
 * Tries three settings screens in order and returns true for the first one that opens without
 * throwing; returns false if there is no activity or every attempt fails.
 */
val openNativeHotspotSettings = fun(): Boolean {
	val activity = UTSAndroid.getUniActivity() ?: return false
	try {
		val intent = Intent("android.settings.TETHER_SETTINGS")
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		activity.startActivity(intent)
		return true
	} catch (e1: Exception) {
		try {
			val intent2 = Intent("android.settings.WIFI_AP_SETTINGS")
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			activity.startActivity(intent2)
			return true
		} catch (e2: Exception) {
			try {
				val intent3 = Intent("android.settings.WIRELESS_SETTINGS")
				intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				activity.startActivity(intent3)
				return true
			} catch (e3: Exception) {
				return false
			}
		}
	}
}

// Android LocalOnlyHotspot fallback
fun startLocalOnlyHotspotInternal(callback: (HotspotStartResult) -> Unit) {
	val context = UTSAndroid.getAppContext()
	if (context == null) {
		callback.invoke(HotspotStartResult(false, "Context 为空", "", ""))
		return
	}
	val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
	if (wifiManager == null) {
		callback.invoke(HotspotStartResult(false, "获取 WifiManager 失败", "", ""))
		return
	}
	try {
		val looper = Looper.getMainLooper()
		// The handler makes UTSHotspotCallback run on the main thread, and it reports the outcome
		// asynchronously.
		val handler = Handler(looper)
		val callbackHotspot = UTSHotspotCallback(callback)
		console.log("[z-wifi-hotspot] 🚀 调用 wifiManager.startLocalOnlyHotspot...")
		wifiManager.startLocalOnlyHotspot(callbackHotspot, handler)
	} catch (e: Exception) {
		console.warn("[z-wifi-hotspot] LocalOnlyHotspot 异常: " + (e.message ?: e.toString()))
		val msg = e.message ?: "启动本地热点异常"
		callback.invoke(HotspotStartResult(false, msg, "", ""))
	}
}

// JS 同步方法导出桥接
fun openNativeHotspotSettingsByJs(): Boolean {
	return openNativeHotspotSettings.invoke()
}

fun stopNativeHotspotByJs() {
	stopNativeHotspot.invoke()
}

fun startNativeHotspotByJs(callback: UTSCallback) {
	// The wrapper is stored in callback.fnJS, so repeated calls with the same UTSCallback reuse
	// one function; the cast assumes any existing fnJS has this type.
	startNativeHotspot.invoke((if (callback.fnJS != null) callback.fnJS else {
		callback.fnJS = fun(result: HotspotStartResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (result: HotspotStartResult) -> Unit)
}
