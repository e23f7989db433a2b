/*
 * Reads a Wi-Fi P2P group's network name and passphrase, strips quotes, and once a name is present
 * records them in _activeSsid and _activePassword and reports success through cb on the main
 * dispatcher. An empty name means the group is not ready yet, so a DelayedP2pTask with the same
 * callback, manager, channel and the next retry count is posted for 400 ms later. Past the retry
 * limit it falls back to startLocalOnlyHotspotInternal.
 */
package uts.sdk.modules.zWifiHotspot

import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.replace

// P2P 热点创建监听器
open class P2pGroupInfoListener(
	cb: (result: HotspotStartResult) -> Unit,
	mgr: WifiP2pManager,
	ch: WifiP2pManager.Channel,
	retry: Int
) : WifiP2pManager.GroupInfoListener {
	private var cb: (result: HotspotStartResult) -> Unit = cb
	private var manager: WifiP2pManager = mgr
	private var channel: WifiP2pManager.Channel = ch
	private var retryCount: Int = retry

	override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
		var networkName = ""
		var passphrase = ""
		if (group != null) {
			networkName = group.networkName ?: ""
			passphrase = group.passphrase ?: ""
		}
		
		val ssid = networkName.replace("\"", "").trim()
		val pwd = passphrase.replace("\"", "").trim()

		// 对 SSID 进行空值检查
		if (ssid.length == 0) {
			// Starting from 0, empty reads at counts 0, 1 and 2 schedule rereads and the read at 3
			// falls back, which matches the (n/3) log.
			if (retryCount < 3) {
				console.log("[z-wifi-hotspot] ⏳ P2P Group 正在生成中，重试读取 (${retryCount + 1}/3)...")
				// 分组尚未就绪，延迟后重新读取
				Handler(Looper.getMainLooper()).postDelayed(DelayedP2pTask(cb, manager, channel, retryCount + 1), 400L)
			} else {
				console.warn("[z-wifi-hotspot] ⚠️ P2P GroupInfo 3 次重试为空，回退 LocalOnlyHotspot...")
				startLocalOnlyHotspotInternal(cb)
			}
		} else {
			_activeSsid = ssid
			_activePassword = pwd
			console.log("[z-wifi-hotspot] 📶 微信同款 P2P 热点创建成功: SSID=$ssid, PWD=$pwd")
			
			UTSAndroid.getDispatcher("main").async({ _ ->
				cb(HotspotStartResult(true, "P2P 局域网热点开启成功", ssid, pwd))
			}, null)
		}
	}
}
