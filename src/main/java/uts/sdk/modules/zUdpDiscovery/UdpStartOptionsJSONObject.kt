package uts.sdk.modules.zUdpDiscovery

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * UDP 探测器 - options JSONObject
 *
 * 字段说明：
 * - port:      本地监听端口
 * - advert:    响应给广播方的文本字段
 * - respondTo: 收到哪些包时做应答（可空，默认空）
 * - onPacket:  收到数据包时的回调
 */
open class UdpStartOptionsJSONObject : UTSJSONObject() {
    /**
     * Must be assigned before it is read; reading an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var port: Number
    var advert: String? = null
    var respondTo: UTSArray<String>? = null
    var onPacket: UTSCallback? = null
}
