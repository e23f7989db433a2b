/*
 * Handles the createGroup result. On success it marks P2P active and, after 500 ms, asks for group
 * info with retry 0. On failure it clears the flag and passes the same callback to the
 * LocalOnlyHotspot start.
 */
package uts.sdk.modules.zWifiHotspot

import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper

import io.dcloud.uts.console

/**
 * P2P Group 创建动作的监听，成功后延迟读取 GroupInfo
 */
internal open class P2pActionListener(
	private val cb: (HotspotStartResult) -> Unit,
	private val manager: WifiP2pManager,
	private val channel: WifiP2pManager.Channel
) : WifiP2pManager.ActionListener {
	override fun onSuccess() {
		console.log("[z-wifi-hotspot] 🎉 P2P createGroup 成功，等待群组节点就绪后读取 GroupInfo...")
		_isP2pActive = true
		Handler(Looper.getMainLooper()).postDelayed(DelayedP2pTask(cb, manager, channel, 0), 500)
	}

	override fun onFailure(reason: Int) {
		console.warn("[z-wifi-hotspot] ⚠️ P2P createGroup 失败 (code: " + reason + "), 正在回退到 LocalOnlyHotspot...")
		_isP2pActive = false
		startLocalOnlyHotspotInternal(cb)
	}
}
