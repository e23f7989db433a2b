/*
 * Runs once to ask the manager for the current group info, passing cb and the retry count to a
 * P2pGroupInfoListener.
 */
package uts.sdk.modules.zWifiHotspot

import android.net.wifi.p2p.WifiP2pManager

/**
 * 延迟请求 P2P GroupInfo 的任务
 */
internal open class DelayedP2pTask(
	private val cb: (HotspotStartResult) -> Unit,
	private val mgr: WifiP2pManager,
	private val ch: WifiP2pManager.Channel,
	private val retry: Int
) : Runnable {
	override fun run() {
		val group = P2pGroupInfoListener(cb, mgr, ch, retry)
		mgr.requestGroupInfo(ch, group)
	}
}
