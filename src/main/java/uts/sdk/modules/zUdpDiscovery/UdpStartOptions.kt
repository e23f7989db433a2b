package uts.sdk.modules.zUdpDiscovery

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 启动 UDP 接收参数。
 */
open class UdpStartOptions(
  @JsonNotNull
  var port: Number,
  var respondTo: UTSArray<String>? = null,
  var advert: String? = null,
  var onPacket: ((event: UdpPacketEvent) -> Unit)? = null
) : UTSObject() {
}
