/*
 * Runs an embedded NanoHTTPD server on Android and exposes it as module functions. startServer
 * binds the server on the io dispatcher and reports back on the main dispatcher. stopServer stops
 * it and clears all shared module state. The route and static-mount tables are module-level arrays
 * that registration functions replace wholesale rather than mutate, and resolveStaticFile searches
 * the mounts in registration order. Replies pass through _pending: sendResponse fills a request
 * id's slot and counts down its latch, and releasePending counts down every latch at shutdown. The
 * ByJs functions adapt JS option objects and callbacks onto the Kotlin API.
 */
package uts.sdk.modules.zHttpServer

import fi.iki.elonen.NanoHTTPD

import io.dcloud.uts.*
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

val UniErrorSubject = "z-http-server"
/**
 * The single module-level server instance. It starts as null and is set back to null by stopServer
 * or by a failed start.
 */
internal var _server: ZNanoServer? = null
/**
 * Messages for the failure codes used below: 9020001 already running, 9020002 not running, 9020003
 * port binding failed, 9020004 unknown error.
 */
val HttpServerErrors = Map<Number, String>(
	_uA(
		_uA(9020001, "服务器已在运行中"),
		_uA(9020002, "服务器未运行"),
		_uA(9020003, "端口绑定失败，请检查端口是否被占用"),
		_uA(9020004, "未知错误")
	)
)
/**
 * Replaced, never edited in place, by registerRoute and removeRoute. stopServer empties it, so
 * routes must be registered again after a restart.
 */
internal var _routes: UTSArray<RouteEntry> = _uA()
internal var _staticMounts: UTSArray<StaticMount> = _uA()
/**
 * Keyed by request id. sendResponse looks entries up here, and an id that is not present is only
 * logged.
 */
internal var _pending: ConcurrentHashMap<String, PendingResponse> = ConcurrentHashMap()
internal var _reqIdGen: AtomicLong = AtomicLong(0)
internal val CHUNK_SIZE: Int = 65536 * 4
internal val DEFAULT_CONTENT_TYPE: String = "application/json; charset=utf-8"
val HANDLER_TIMEOUT_SECONDS: Number = 3600
/**
 * Empty until a start succeeds. stopServer resets it to "".
 */
internal var _address: String = ""
internal fun addCorsHeaders(resp: NanoHTTPD.Response) {
	resp.addHeader("Access-Control-Allow-Origin", "*")
	resp.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, PATCH, OPTIONS")
	resp.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization")
}
internal fun jsonError(status: NanoHTTPD.Response.IStatus, message: String): NanoHTTPD.Response {
	// JSON.stringify quotes and escapes the message, so a message of He said "hi" becomes
	// {"error":"He said \"hi\""}.
	val s = "{\"error\":" + JSON.stringify(message) + "}"
	val response = NanoHTTPD.newFixedLengthResponse(status, DEFAULT_CONTENT_TYPE, s)
	addCorsHeaders(response)
	return response
}
/**
 * Returns a file under the first matching mount, or null. Prefixes carry no trailing slash, so
 * "/static" matches "/static" and "/static/a.css" but not "/staticx". A "/" mount matches every
 * URI.
 */
internal fun resolveStaticFile(uri: String): File? {
	for (m in _staticMounts) {
		var relative: String
		if (m.prefix == "/") {
			relative = uri
		} else if (uri == m.prefix) {
			relative = ""
		} else if (uri.startsWith(m.prefix + "/")) {
			relative = uri.substring(m.prefix.length)
		} else {
			continue
		}
		// Strips leading slashes so the path resolves under the mount directory; with prefix
		// "/static", the URI "/static/css/a.css" becomes "css/a.css".
		while (relative.startsWith("/")) {
			relative = relative.substring(1)
		}
		if (relative == "") {
			relative = m.index
		}
		// Any exception while resolving canonical paths silently skips this mount, and the next
		// one is tried.
		try {
			val dirFile = File(m.dir)
			var candidate = File(dirFile, relative)
			// Canonical paths resolve ".." and symlinks. A candidate that lands outside dir fails
			// the check and moves on to the next mount. Appending "/" keeps "/data/www2" from
			// passing as a child of "/data/www".
			val dirPath = dirFile.getCanonicalPath()
			val candPath = candidate.getCanonicalPath()
			if (candPath != dirPath && !candPath.startsWith(dirPath + "/")) {
				continue
			}
			// A directory hit is served through its index name, so "docs" becomes
			// "docs/index.html".
			if (candidate.exists() && candidate.isDirectory()) {
				candidate = File(candidate, m.index)
			}
			if (candidate.exists() && candidate.isFile()) {
				return candidate
			}
		} catch (e: Exception) {
		}
	}
	return null
}

//获取局域网IPv4地址：热点优先，其次WLAN/以太网，VPN隧道最后
internal fun getLocalIpAddress(): String {
	// The lowest score wins: hotspot 0, wlan or eth 10, any other name 50, tunnel-style names 100.
	// Because the comparison is strict, the first address found keeps a tie. Any qualifying
	// address beats the starting 9999.
	var bestScore: Number = 9999
	var best = ""
	try {
		for (ni in java.util.Collections.list<NetworkInterface>(NetworkInterface.getNetworkInterfaces())) {
			// Lowercased so the name-prefix checks below ignore case.
			val ifaceName = (ni.getName() ?: "").toLowerCase()
			// Interfaces that are down, or that match these name prefixes, contribute no addresses
			// at all.
			val isVirtual = !ni.isUp()
				|| ifaceName == "lo"
				|| ifaceName.startsWith("rmnet")
				|| ifaceName.startsWith("ccmni")
				|| ifaceName.startsWith("pdp_ip")
				|| ifaceName.startsWith("docker")
				|| ifaceName.startsWith("veth")
				|| ifaceName.startsWith("vmnet")
				|| ifaceName.startsWith("vbox")
				|| ifaceName.startsWith("virbr")
				|| ifaceName.startsWith("br-");
			if (isVirtual) continue;
			for (addr in java.util.Collections.list<InetAddress>(ni.getInetAddresses())) {
				if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) continue;
				if (addr !is Inet4Address) continue;
				val ip = addr.getHostAddress() ?: ""
				val parts = ip.split(".")
				if (parts.length != 4) continue
				val secondOctet = parseInt(parts[1])
				val isPrivate = ip.startsWith("10.")
					|| ip.startsWith("192.168.")
					|| (ip.startsWith("172.") && secondOctet >= 16 && secondOctet <= 31);
				if (!isPrivate) continue;
				var score: Number = 50
				if (ifaceName.startsWith("ap")
					|| ifaceName.startsWith("softap")
					|| ifaceName.startsWith("swlan")) {
					score = 0
				} else if (ifaceName.startsWith("wlan") || ifaceName.startsWith("eth")) {
					score = 10
				} else if (ifaceName.startsWith("tun")
					|| ifaceName.startsWith("tap")
					|| ifaceName.startsWith("utun")
					|| ifaceName.startsWith("ppp")
					|| ifaceName.startsWith("ipsec")
					|| ifaceName.startsWith("wg")
					|| ifaceName.includes("wireguard")) {
					score = 100
				}
				if (score < bestScore) {
					bestScore = score
					best = ip
				}
			}
		}
	} catch (e: Exception) {
	}
	// Falls back to loopback when no private IPv4 address qualifies or enumeration throws. The
	// advertised address is then reachable only from the device itself.
	return if (best == "") "127.0.0.1" else best
}

/**
 * Counts down every latch even though sendResponse never filled those slots, then empties the map.
 * stopServer calls this after clearing routes and mounts.
 */
internal fun releasePending() {
	for (key in _pending.keys) {
		val p = _pending.get(key)
		if (p != null) {
			p.latch.countDown()
		}
	}
	_pending.clear()
}
fun startServer(options: StartServerOptions) {
	// The work runs on the io dispatcher and every callback is posted to main, so startServer
	// returns before success or fail fires.
	UTSAndroid.getDispatcher("io").async({ _ ->
		val intPort = (options.port ?: 8080).toInt()
		val portText = intPort.toString()
		try {
			// Stops any instance stored under this port's system property, even one that _server
			// no longer references, so the port is freed before binding.
			val storedServer = System.getProperties().get("FENVODEX_SERVER_PORT_" + portText) as ZNanoServer?
			if (storedServer != null) {
				try {
					if (storedServer.isAlive) {
						storedServer.stop()
					}
				} catch (e: Exception) {
				}
			}
			System.getProperties().remove("FENVODEX_SERVER_PORT_" + portText)
		} catch (err: Exception) {
		}
		// If _server is the instance just stopped above, isAlive is now false and a fresh server
		// replaces it. 9020001 fires only for a live server not stored under this port, such as
		// one on 8080 when 9090 is requested.
		if (_server != null && _server!!.isAlive){
			val fail: HttpServerFail = HttpServerFailImpl(9020001)
			UTSAndroid.getDispatcher("main").async({ _ ->
				options.fail?.invoke(fail)
				options.complete?.invoke(fail)
			}, null)
			return@async
		}
		try {
			_server = ZNanoServer(intPort)
			// The second argument false starts NanoHTTPD with non-daemon threads.
			_server!!.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
			try {
				// Stored so that a later start on the same port, or stopServer, can find this
				// instance.
				System.getProperties().put("FENVODEX_SERVER_PORT_" + portText, _server)
			} catch (err: Exception) {
			}
			_address = "http://" + getLocalIpAddress() + ":" + portText
			val result = StartServerResult(intPort, _address)
			UTSAndroid.getDispatcher("main").async({ _ ->
				options.success?.invoke(result)
				options.complete?.invoke(result)
			}, null)
		} catch (e: Exception) {
			// An IOException, such as a bind failure, maps to 9020003; anything else maps to
			// 9020004. _server is cleared so isRunning reports false.
			val code: Number = if (e is IOException) 9020003 else 9020004
			val fail: HttpServerFail = HttpServerFailImpl(
				code,
				e.message ?: ""
			)
			_server = null
			UTSAndroid.getDispatcher("main").async({ _ ->
				options.fail?.invoke(fail)
				options.complete?.invoke(fail)
			}, null)
		}
	}, null)
}
/**
 * Runs on the caller's thread, so its callbacks fire before it returns, unlike startServer.
 */
fun stopServer(options: StopServerOptions? = null) {
	if (_server != null && _server!!.isAlive){
		_server!!.stop()
		try {
			val props = System.getProperties()
			// Removes every property whose value is this exact instance, compared by identity,
			// whatever port key it was stored under.
			val e = props.keys();
			while (e.hasMoreElements()) {
				val key = e.nextElement();
				if (System.getProperties().get(key) === _server) {
					System.getProperties().remove(key)
				}
			}
		} catch (err: Exception) {
		}
		_server = null
		_address = ""
		_routes = _uA()
		_staticMounts = _uA()
		releasePending()
		if (options != null) {
			options.success?.invoke()
			// success receives no argument, while complete receives an empty object.
			options.complete?.invoke(_uO())
		}
		
	} else {
		if (options != null) {
			val fail: HttpServerFail = HttpServerFailImpl(9020002)
			options.fail?.invoke(fail)
			options.complete?.invoke(fail)
		}
	}
	
}
/**
 * Uppercases the method so "get" and "GET" share one key. Any entry with the same method and path
 * is dropped and the new one appended, so re-registering moves a route to the end.
 */
internal fun registerRoute(method: String, path: String, handler: (req: HttpRequest) -> Unit) {
	val m = method.toUpperCase()
	val filtered = _uA<RouteEntry>()
	for (r in _routes) {
		if (r.method != m || r.path != path) {
			filtered.push(r)
		}
	}
	filtered.push(RouteEntry(m, path, handler))
	_routes = filtered
}
fun addRoute(options: AddRouteOptions) {
	registerRoute(options.method, options.path, options.handler)
}
fun get(path: String, handler: (req: HttpRequest) -> Unit) {
	registerRoute("GET", path, handler)
}
fun post(path: String, handler: (req: HttpRequest) -> Unit) {
	registerRoute("POST", path, handler)
}
fun put(path: String, handler: (req: HttpRequest) -> Unit) {
	registerRoute("PUT", path, handler)
}
fun patch(path: String, handler: (req: HttpRequest) -> Unit) {
	registerRoute("PATCH", path, handler)
}
fun del(path: String, handler: (req: HttpRequest) -> Unit) {
	registerRoute("DELETE", path, handler)
}
fun all(path: String, handler: (req: HttpRequest) -> Unit) {
	// Stored under method "*", a separate key from GET and the rest, so all("/x") and get("/x")
	// coexist in the table.
	registerRoute("*", path, handler)
}
/**
 * Normalises the prefix to a leading slash with no trailing one: "static/" becomes "/static", and
 * "/" stays "/". A repeated prefix is appended, not replaced, and the earlier mount is searched
 * first.
 */
fun serveStatic(urlPrefix: String, dir: String, index: String = "index.html") {
	var prefix = urlPrefix
	if (!prefix.startsWith("/")) {
		prefix = "/$prefix"
	}
	val normalized = if (prefix.length > 1 && prefix.endsWith("/")) {
		prefix.substring(0, prefix.length - 1)
	} else {
		prefix
	}
	// Swapped in as a new array, as registerRoute does, so no request thread iterates a changing one.
	val mounts = _uA<StaticMount>()
	mounts.addAll(_staticMounts)
	mounts.push(StaticMount(normalized, dir, index))
	_staticMounts = mounts
}
/**
 * Fields absent from the response keep the slot's current values, so a reply may set only a body
 * or only a status code.
 */
fun sendResponse(requestId: String?, response: UTSJSONObject) {
	if (requestId == null) {
		console.warn("[z-http-server] sendResponse: requestId is null or undefined")
		return
	}
	val pending = _pending.get(requestId)
	if (pending == null) {
		console.warn("[z-http-server] sendResponse: unknown or expired requestId " + requestId)
		return
	}
	val slot = pending.slot
	try {
		val bodyVal = response.getString("body")
		if (bodyVal != null) {
			slot.body = bodyVal
		}
		val ctVal = response.getString("contentType")
		if (ctVal != null) {
			slot.contentType = ctVal
		}
		val fpVal = response.getString("filePath")
		if (fpVal != null) {
			slot.filePath = fpVal
		}
		val sc = response.getNumber("statusCode")
		if (sc != null) {
			slot.status = sc
		}
		val headersObj = response.getJSON("headers")
		if (headersObj != null) {
			// Headers are appended as parallel name and value arrays, index for index.
			val hm = headersObj.toMap()
			for (name in hm.keys) {
				val hv = hm.get(name)
				if (hv != null) {
					slot.headerNames.push(name)
					// Values are stringified, with numeric ones rendered in base 10.
					slot.headerValues.push(hv.toString(10))
				}
			}
		}
		slot.ok = true
	} catch (err: Exception) {
		slot.ok = false
		slot.errMsg = err.message ?: "sendResponse error"
	}
	pending.latch.countDown()
}
fun sendResponseForRequest(request: HttpRequest, response: UTSJSONObject) {
	sendResponse(request.requestId, response)
}
/**
 * Applies the same filter as registerRoute without appending. An unmatched method and path still
 * yields a new array with the same entries.
 */
fun removeRoute(method: String, path: String) {
	val m = method.toUpperCase()
	val filtered = _uA<RouteEntry>()
	for (r in _routes) {
		if (r.method != m || r.path != path) {
			filtered.push(r)
		}
	}
	_routes = filtered
}
fun isRunning(): Boolean {
	return _server != null && _server!!.isAlive
}
fun getServerAddress(): String {
	return _address
}
fun getLocalIP(): String {
	return getLocalIpAddress()
}
fun requestCameraPermission(callback: (granted: Boolean) -> Unit) {
	callback(true)
}
fun requestPhotosPermission(callback: (granted: Boolean) -> Unit) {
	callback(true)
}
fun requestNotificationPermission(callback: (granted: Boolean) -> Unit) {
	callback(true)
}
/**
 * Wraps the JS callbacks in lambdas. They therefore run on the main dispatcher, as startServer
 * arranges.
 */
fun startServerByJs(options: StartServerOptionsJSONObject) {
	startServer(
		StartServerOptions(
			options.port, { result ->
				options.success?.invoke(result)
			}, { fail ->
				options.fail?.invoke(fail)
			}, { result ->
				options.complete?.invoke(result)
			})
	)
}

fun stopServerByJs(options: StopServerOptionsJSONObject? = null) {
	// Null options stay null, so stopServer invokes no callbacks.
	val stopOptions = if (options != null) StopServerOptions({
		options.success?.invoke()
	}, { fail ->
		options.fail?.invoke(fail)
	}, { result ->
		options.complete?.invoke(result)
	}) else null
	
	stopServer(stopOptions)
}

fun addRouteByJs(options: AddRouteOptionsJSONObject) {
	addRoute(
		AddRouteOptions(
			options.method,
			options.path,
			{ request ->
				options.handler(request)
			}
		)
	)
}

// The wrapper is cached on the callback so the same JS function keeps the same handler
fun getByJs(path: String, handler: UTSCallback) {
	get(path, (if (handler.fnJS != null) {
		handler.fnJS
	} else {
		handler.fnJS = fun(request: HttpRequest) { handler(request) }
		handler.fnJS
	}) as (request: HttpRequest) -> Unit)
}

fun postByJs(path: String, handler: UTSCallback) {
	post(path, (if (handler.fnJS != null) {
		handler.fnJS
	} else {
		handler.fnJS = fun(request: HttpRequest) { handler(request) }
		handler.fnJS
	}) as (request: HttpRequest) -> Unit)
}

fun putByJs(path: String, handler: UTSCallback) {
	put(path, (if (handler.fnJS != null) {
		handler.fnJS
	} else {
		handler.fnJS = fun(request: HttpRequest) { handler(request) }
		handler.fnJS
	}) as (request: HttpRequest) -> Unit)
}

fun patchByJs(path: String, handler: UTSCallback) {
	patch(path, (if (handler.fnJS != null) {
		handler.fnJS
	} else {
		handler.fnJS = fun(request: HttpRequest) { handler(request) }
		handler.fnJS
	}) as (request: HttpRequest) -> Unit)
}

fun delByJs(path: String, handler: UTSCallback) {
	del(path, (if (handler.fnJS != null) {
		handler.fnJS
	} else {
		handler.fnJS = fun(request: HttpRequest) { handler(request) }
		handler.fnJS
	}) as (request: HttpRequest) -> Unit)
}

/**
 * Caches the wrapper the same way as getByJs and registers it under "*".
 */
fun allByJs(path: String, handler: UTSCallback) {
	all(path, (if (handler.fnJS != null) {
		handler.fnJS
	} else {
		handler.fnJS = fun(request: HttpRequest) { handler(request) }
		handler.fnJS
	}) as (request: HttpRequest) -> Unit)
}

fun serveStaticByJs(urlPrefix: String, dir: String, index: String = "index.html") {
	serveStatic(urlPrefix, dir, index)
}

fun sendResponseByJs(requestId: String?, response: UTSJSONObject) {
	sendResponse(requestId, response)
}

/**
 * Rebuilds a typed HttpRequest only to call sendResponseForRequest, which reads nothing but its
 * requestId.
 */
fun sendResponseForRequestByJs(request: HttpRequestJSONObject, response: UTSJSONObject) {
	sendResponseForRequest(
		HttpRequest(
			request.requestId,
			request.method,
			request.uri,
			request.headers,
			request.params,
			request.body,
			request.bodyFilePath,
			request.files,
			request.formData,
			request.remoteIp
		), response
	)
}

fun removeRouteByJs(method: String, path: String) {
	removeRoute(method, path)
}

fun isRunningByJs(): Boolean {
	return isRunning()
}

fun getServerAddressByJs(): String {
	return getServerAddress()
}

fun getLocalIPByJs(): String {
	return getLocalIP()
}

/**
 * Caches the Boolean wrapper on the callback, as the route helpers do.
 */
fun requestCameraPermissionByJs(callback: UTSCallback) {
	requestCameraPermission((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(granted: Boolean) { callback(granted) }
		callback.fnJS
	}) as (granted: Boolean) -> Unit)
}

fun requestPhotosPermissionByJs(callback: UTSCallback) {
	requestPhotosPermission((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(granted: Boolean) { callback(granted) }
		callback.fnJS
	}) as (granted: Boolean) -> Unit)
}

fun triggerLocalNetworkPermissionByJs() {
	triggerLocalNetworkPermission()
}

fun requestNotificationPermissionByJs(callback: UTSCallback) {
	requestNotificationPermission((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(granted: Boolean) { callback(granted) }
		callback.fnJS
	}) as (granted: Boolean) -> Unit)
}

fun triggerLocalNetworkPermission() {

}
