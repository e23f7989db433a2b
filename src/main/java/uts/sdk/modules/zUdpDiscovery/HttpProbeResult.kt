package uts.sdk.modules.zUdpDiscovery

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * [nativeSweepHttp] 的回调结果（仅 resultsJson）。
 */
open class HttpProbeResult(/** 探测成功设备组成的 JSON 数组字符串 (如 [{"ip":"...","jsonText":{...}}, ...]) */
@JsonNotNull
var resultsJson: String) : UTSObject() {
}
