package uts.sdk.modules.zUdpDiscovery

import android.content.Context
import android.net.wifi.WifiManager

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.compareTo
import io.dcloud.uts.includes
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseInt
import io.dcloud.uts.split
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.Executors

import kotlin.text.Charsets

/**
 * 接收缓冲容量。
 */
val BUFFER_SIZE = 2048

/** SO_TIMEOUT 使 receive 阻塞至多 1s，以便检测停止标志并释放线程。 */
val SO_TIMEOUT_MS = 1000

/** 当前监听 socket（未启动为 null）。 */
var _socket: DatagramSocket? = null

/** 是否处于监听状态。 */
var _running: Boolean = false

/** 当前 advert 载荷（首包自动回复内容）。 */
var _advert: String = ""

/**
 * Android WifiManager MulticastLock，广播接收阶段需持有以避免被 Wi-Fi 芯片过滤。
 */
var _multicastLock: WifiManager.MulticastLock? = null

/** JS 侧注册的单一收包回调（未注册为 null）。 */
var _onPacket: ((event: UdpPacketEvent) -> Unit)? = null;

/** 首包自动回复目标 IP 列表。 */
var _respondTo: UTSArray<String> = UTSArray();

/**
 * 判断 IPv4 是否落在 RFC1918 私有地址段（192.168/10/172.16-31）。
 */
fun isPrivateIpv4(ip: String): Boolean {
	if (ip.startsWith("192.168.")) return true;
	if (ip.startsWith("10.")) return true;
	if (ip.startsWith("172.")) {
		val parts = ip.split(".");
		if (numberEquals(parts.length, 4)) {
			val b = parseInt(parts[1]);
			if (b >= 16 && b <= 31) return true;
		}
	}
	return false;
}

/**
 * 判断接口名是否属于运营商/虚拟分段，需从局域网枚举中排除。
 */
fun isExcludedLanInterface(name: String): Boolean {
	val n = name.toLowerCase();
	return n == "lo"
		|| n.startsWith("rmnet")
		|| n.startsWith("ccmni")
		|| n.startsWith("pdp_ip")
		|| n.startsWith("docker")
		|| n.startsWith("veth")
		|| n.startsWith("vmnet")
		|| n.startsWith("vbox")
		|| n.startsWith("virbr")
		|| n.startsWith("br-");
}

/**
 * 启动 UDP 监听，保存 respondTo / advert / onPacket 配置并开启后台接收线程。
 */
fun startUdpListener(options : UdpStartOptions): Boolean {
	// When already running, the new options are ignored and the existing configuration stays.
	if (_running) return true;
	try {
		// Throws if the port is already bound. The outer catch then returns false.
		val socket = DatagramSocket(options.port.toInt());
		socket.setBroadcast(true);
		socket.setSoTimeout(SO_TIMEOUT_MS);
		_socket = socket;
		_respondTo = options.respondTo ?: UTSArray();
		_advert = options.advert ?: "";
		_onPacket = options.onPacket;

		// 持有 MulticastLock，多数真机需在接收广播时申领，否则广播包会被 Wi-Fi 芯片过滤
		try {
			val wm = UTSAndroid.getAppContext()!!.getSystemService(Context.WIFI_SERVICE) as WifiManager;
			val lock = wm.createMulticastLock("z-udp-discovery");
			// With reference counting off, the single release in stopUdpListener frees the lock.
			lock.setReferenceCounted(false);
			lock.acquire();
			_multicastLock = lock;
		} catch (e: Exception) {
			console.warn("[z-udp-discovery] MulticastLock acquire failed (broadcast receive may be unreliable)");
		}

		// Set before the thread starts, so the thread sees the running state from its first loop.
		_running = true;

		val t = ZUdpReceiveThread();
		t.isDaemon = true;
		t.start();

		console.log("[z-udp-discovery] listener started on port " + options.port.toString(10));
		return true;
	} catch (e: Exception) {
		console.error("[z-udp-discovery] listener start failed: " + (e.message ?: "unknown"));
		_socket = null;
		_running = false;
		return false;
	}
}

/**
 * 注册 UDP 收包回调（原生实现，无 JS 中转）。
 */
fun onUdpPacket(callback : (event: UdpPacketEvent) -> Unit): Unit {
	_onPacket = callback;
}

/**
 * 更新自动回复使用的 advert 载荷。
 */
fun setUdpAdvert(advert : String): Unit {
	_advert = advert;
}

/**
 * 从活动 socket 向指定 IP:PORT 发送 UDP（直接调用，无需 JS 中转）。
 */
fun sendUdp(payload : String, toIp : String, port : Number): Unit {
	val socket = _socket;
	// Sends made while not listening are dropped without a log.
	if (socket == null || !_running) return;
	try {
		val bytes = payload.toByteArray(Charsets.UTF_8);
		val dest = InetAddress.getByName(toIp);
		val packet = DatagramPacket(bytes, bytes.size, dest, port.toInt());
		socket.send(packet);
	} catch (e: Exception) {
		console.warn("[z-udp-discovery] sendUdp to " + toIp + " failed: " + (e.message ?: ""));
	}
}

/**
 * 停止 UDP 监听：关闭 socket、释放 MulticastLock，回收线程。
 */
fun stopUdpListener(): Unit {
	// Cleared before close, so when close interrupts a blocking receive, the stop is seen as
	// intended.
	_running = false;
	_onPacket = null;
	try {
		_socket?.close();
	} catch (e: Exception) { }
	_socket = null;
	try {
		_multicastLock?.release();
	} catch (e: Exception) { }
	_multicastLock = null;
	console.log("[z-udp-discovery] listener stopped");
}

/**
 * 返回监听当前运行状态。
 */
fun isUdpRunning(): Boolean {
	return _running;
}

/**
 * 扫描本机 interface 汇编纯私有 IPv4 字符串 JSON，由 JS 侧 parse 使用。
 */
fun getLanInterfaces(): String {
	var json = "[";
	var first = true;
	try {
		for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
			val name = ni.name ?: "";
			var isUpState: Boolean = true;
			try { isUpState = ni.isUp; } catch (e: Exception) { }
			// A down interface is still kept if its name looks like a hotspot, Wi-Fi or tether
			// interface. The exclusion check below applies either way.
			if (!isUpState && !name.startsWith("ap") && !name.startsWith("softap") && !name.startsWith("swlan") && !name.startsWith("wlan") && !name.startsWith("tether")) continue;
			if (isExcludedLanInterface(name)) continue;

			for (addr in Collections.list(ni.getInetAddresses())) {
				if (addr.isLoopbackAddress) continue;
				if (addr.isLinkLocalAddress) continue;
				if (addr !is Inet4Address) continue;
				val ip = addr.hostAddress ?: "";
				if (ip == "") continue;
				if (!isPrivateIpv4(ip)) continue;
				if (!first) json += ",";
				first = false;
				json += "{\"name\":" + JSON.stringify(name) + ",\"address\":\"" + ip + "\",\"prefix\":24}";
			}
		}
	} catch (e: Exception) { }
	json += "]";
	return json;
}

/**
 * 原生并发向目标 IP 列表探测 HTTP 信息接口，汇总成功结果后在主线程回调。
 */
fun nativeSweepHttp(ipsJsonStr: String, port: Number, timeoutMs: Number, callback: (result: HttpProbeResult) -> Unit): Unit {
	try {
		// A parse or cast failure goes to the outer catch, and the callback is never called.
		val ips = JSON.parse(ipsJsonStr) as UTSArray<String>;
		// An empty list is answered at once with an empty result.
		if (numberEquals(ips.length, 0)) {
			console.warn("[z-udp-discovery] nativeSweepHttp: target list is empty");
			UTSAndroid.getDispatcher("main").async({ _ -> callback(HttpProbeResult("[]")) }, null)
			return;
		}

		val p = port.toInt();
		console.log("[z-udp-discovery] 🚀 nativeSweepHttp full parallel sweep for " + ips.length.toString(10) + " IPs, port=" + p.toString());

		// 启动线程池，最大并发数 64
		val executor = Executors.newFixedThreadPool(Math.min(64, ips.length.toInt()));
		
		// 线程安全的结果列表
		val successful = Collections.synchronizedList(ArrayList<String>());

		for (ip in ips) {
			executor.execute {
				try {
					val targetUrl = "http://" + ip + ":" + p.toString() + "/api/v1/info";
					var conn: java.net.HttpURLConnection? = null;
					try {
						val url = java.net.URL(targetUrl);
						conn = url.openConnection() as java.net.HttpURLConnection;
						conn.requestMethod = "GET";
						// Per-IP timeouts are fixed here: up to 450 ms to connect plus 800 ms to
						// read.
						conn.connectTimeout = 450;
						conn.readTimeout = 800;
						conn.useCaches = false;
						conn.setRequestProperty("Connection", "close");
						conn.setRequestProperty("Accept", "*/*");

						if (conn.responseCode == 200) {
							val input = conn.inputStream;
							if (input != null) {
								val bytes = input.readBytes();
								val text = String(bytes, Charsets.UTF_8).trim();
								// A reply is accepted only if the body starts with "{" and has the
								// service marker, or has "name" plus one of "platform", "type" or
								// "success". The body goes in as jsonText once it parses as a JSON
								// object; a body that does not is skipped by the catch below.
								if (text.startsWith("{") && (text.includes("\"service\":\"suichuan\"") || text.includes("\"service\": \"fenvodex\"") || (text.includes("\"name\"") && (text.includes("\"platform\"") || text.includes("\"type\"") || text.includes("\"success\""))))) {
									val info = JSON.parse(text) as UTSJSONObject;
									console.log("[z-udp-discovery] 🎉 Native HTTP probe SUCCESS on " + ip);
									// 把源 IP 一并写入结果，供 JS 回调使用
									successful.add("{\"ip\":\"" + ip + "\",\"jsonText\":" + JSON.stringify(info) + "}");
								}
							}
						}
					} catch (inner: Exception) {
						// 捕获此IP的超时、拒绝或连接失败，直接忽略，继续扫下一个
					} finally {
						try {
							conn?.disconnect();
						} catch (closeErr: Exception) { }
					}
				} catch (outer: Exception) {
					// 顶层容错
				}
			}
		}

		// 提交所有探测任务，立即关闭加入通道，防止添加新任务
		executor.shutdown();

		// 开启一个后台等待线程，避免在调用线程上 awaitTermination 造成阻塞；
		// 回调随后再分派到主线程执行。
		val monitorExecutor = Executors.newSingleThreadExecutor();
		monitorExecutor.execute {
			try {
				// 在此子线程等待原生线程池结束：每轮 64 个探测至多 2200ms
				val rounds = (ips.length.toInt() + 63) / 64;
				executor.awaitTermination(2200L * rounds, java.util.concurrent.TimeUnit.MILLISECONDS);
			} catch (e: Exception) { }

			val listJson = "[" + successful.joinToString(",") + "]";
			console.log("[z-udp-discovery] 🚀 Sweep complete, dispatching " + successful.size.toString() + " discovered device(s) to JS...");

			// 切回主线程触发 JS 回调
			UTSAndroid.getDispatcher("main").async({ _ ->
				try {
					callback(HttpProbeResult(listJson));
				} catch (cbErr: Exception) {
					// 回调异常忽略
				}
			}, null)
		}
		monitorExecutor.shutdown();
	} catch (eOut: Exception) {
		console.error("[z-udp-discovery] nativeSweepHttp Exception: " + (eOut.message ?: eOut.toString()));
	}
}

// ---------------------------------------------------------------------------
// BRIDGE API：供 JS 侧调用的导出包装。
// ---------------------------------------------------------------------------

/**
 * 启动 UDP 监听的 BRIDGE 包装。
 * 原生收包后将 UdpPacketEvent 转发给 options.onPacket（若已配置）。
 */
fun startUdpListenerByJs(options: UdpStartOptionsJSONObject): Boolean {
	return startUdpListener(UdpStartOptions(
		options.port,
		options.respondTo,
		options.advert,
		onPacket = { event: UdpPacketEvent ->
			options.onPacket?.invoke(event);
		}
	));
}

/**
 * 注册 UDP 收包回调的 BRIDGE 包装。直接将全量 UdpPacketEvent 实例转发给 JS。
 */
fun onUdpPacketByJs(callback: UTSCallback): Unit {
	// The wrapper is cached on the callback, so repeated calls reuse the same function.
	if (callback.fnJS == null) {
		callback.fnJS = { event: UdpPacketEvent ->
			callback.invoke(event);
			Unit
		};
	}
	// Replaces any previously registered callback. Only one is active.
	onUdpPacket(callback.fnJS as (event: UdpPacketEvent) -> Unit);
}

/** 更新 advert 载荷的 BRIDGE 包装。 */
fun setUdpAdvertByJs(advert: String): Unit {
	setUdpAdvert(advert);
}

/** 向 IP:PORT 发送 UDP 的 BRIDGE 包装。 */
fun sendUdpByJs(payload: String, toIp: String, port: Number): Unit {
	sendUdp(payload, toIp, port);
}

/** 停止 UDP 监听的 BRIDGE 包装。 */
fun stopUdpListenerByJs(): Unit {
	stopUdpListener();
}

/** 返回监听运行状态的 BRIDGE 包装。 */
fun isUdpRunningByJs(): Boolean {
	return isUdpRunning();
}

/** LAN 接口枚举的 BRIDGE 包装（返回 JSON 数组字符串）。 */
fun getLanInterfacesByJs(): String {
	return getLanInterfaces();
}

/**
 * 原生全网段扫描的 BRIDGE 导出包装。JS 回调在主线程收到 HttpProbeResult 实例。
 */
fun nativeSweepHttpByJs(ipsJsonStr: String, port: Number, timeoutMs: Number, callback: UTSCallback): Unit {
	if (callback.fnJS == null) {
		callback.fnJS = { result: HttpProbeResult ->
			callback.invoke(result);
			Unit
		};
	}
	nativeSweepHttp(ipsJsonStr, port, timeoutMs, callback.fnJS as (result: HttpProbeResult) -> Unit);
}
