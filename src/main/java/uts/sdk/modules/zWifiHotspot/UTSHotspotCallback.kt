/*
 * Turns WifiManager LocalOnlyHotspot events into HotspotStartResult callbacks and keeps the shared
 * _reservation, _activeSsid and _activePassword in step. onStarted stores the reservation and
 * reads the name and passphrase from the legacy WifiConfiguration, or from SoftApConfiguration on
 * Android R and later when that is null. It then strips quotes and reports success on the main
 * dispatcher. onStopped and onFailed both clear the shared state, but only onFailed calls back,
 * with the reason code in its message.
 */
package uts.sdk.modules.zWifiHotspot

import android.net.wifi.WifiManager
import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.replace

// LocalOnlyHotspot 回调处理器
open class UTSHotspotCallback(
	callback: (result: HotspotStartResult) -> Unit
) : WifiManager.LocalOnlyHotspotCallback() {
	private var cb: (result: HotspotStartResult) -> Unit = callback

	override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation?) {
		console.log("[z-wifi-hotspot] 🎉 LocalOnlyHotspot 原生 onStarted 成功回调！")
		_reservation = reservation
		
		var ssid = ""
		var pwd = ""
		if (reservation != null) {
			try {
				val wifiConfig = reservation.wifiConfiguration
				if (wifiConfig != null) {
					ssid = wifiConfig.SSID ?: ""
					try {
						// 读取密码异常时忽略，保持为空
						pwd = wifiConfig.preSharedKey ?: ""
					} catch (keyErr: Exception) {}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					// A hotspot with no legacy form (WPA3, say) gives them in its SoftApConfiguration.
					val apConfig = reservation.softApConfiguration
					ssid = apConfig.ssid ?: ""
					pwd = apConfig.passphrase ?: ""
				}
			} catch (err: Exception) {}
		}
		
		// 清理前后引号
		ssid = ssid.replace("\"", "").trim()
		pwd = pwd.replace("\"", "").trim()
		// The name is empty here if there was no reservation, no usable configuration, or reading
		// threw. In each of these cases it becomes Demo_Hotspot, while the password may stay
		// empty.
		if (ssid.length <= 0) {
			ssid = "Demo_Hotspot"
		}
		
		_activeSsid = ssid
		_activePassword = pwd
		console.log("[z-wifi-hotspot] 📶 虚拟热点已就绪: SSID=$ssid, PWD=$pwd")
		
		UTSAndroid.getDispatcher("main").async({ _ ->
			cb(HotspotStartResult(true, "原生热点开启成功", ssid, pwd))
		}, null)
	}

	override fun onStopped() {
		console.log("[z-wifi-hotspot] 🛑 原生热点已停止")
		_reservation = null
		_activeSsid = ""
		_activePassword = ""
	}

	override fun onFailed(reason: Int) {
		console.warn("[z-wifi-hotspot] ❌ LocalOnlyHotspot onFailed 回调, reason=$reason")
		_reservation = null
		_activeSsid = ""
		_activePassword = ""
		
		UTSAndroid.getDispatcher("main").async({ _ ->
			cb(HotspotStartResult(false, "开启热点失败 (code: $reason)", "", ""))
		}, null)
	}
}
