package uts.sdk.modules.zUdpDiscovery

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * UDP 数据包事件（原生回调携带对象）。
 */
open class UdpPacketEvent(
  @JsonNotNull
  var data: String,
  @JsonNotNull
  var fromIp: String,
  @JsonNotNull
  var fromPort: Number
) : UTSObject() {
}
