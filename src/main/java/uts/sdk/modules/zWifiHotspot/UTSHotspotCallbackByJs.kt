/*
 * Adapts a UTSCallback to UTSHotspotCallback. If fnJS is unset, a function forwarding each result
 * to callback.invoke is stored there first, and the ByJs methods delegate straight to the base
 * handlers.
 */
package uts.sdk.modules.zWifiHotspot

import android.net.wifi.WifiManager
import io.dcloud.uts.UTSCallback

// 基于 UTSCallback 的适配器封装，未设置 fnJS 时为其生成转发函数
open class UTSHotspotCallbackByJs(callback: UTSCallback) :
	UTSHotspotCallback((callback.fnJS ?: run {
		callback.fnJS = fun(result: HotspotStartResult) {
			callback.invoke(result)
		}
		callback.fnJS
	}) as (result: HotspotStartResult) -> Unit)
	{
		fun onStartedByJs(reservation: WifiManager.LocalOnlyHotspotReservation?){
			this.onStarted(reservation)
		}
		fun onStoppedByJs(){
			this.onStopped()
		}
		fun onFailedByJs(reason : Int){
			this.onFailed(reason)
		}
	}
