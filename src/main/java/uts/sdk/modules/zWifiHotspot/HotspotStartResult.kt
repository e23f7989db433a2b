package uts.sdk.modules.zWifiHotspot

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Hotspot 启动结果
 */
open class HotspotStartResult(
	@JsonNotNull var success: Boolean = false,
	@JsonNotNull var message: String,
	@JsonNotNull var ssid: String,
	@JsonNotNull var password: String
) : UTSObject()
