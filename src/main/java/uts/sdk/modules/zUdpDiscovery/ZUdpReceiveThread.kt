/*
 * Receives UDP datagrams on the thread's socket until _running is cleared, dropping packets that
 * are empty, have no sender address or fail isPrivateIpv4. Each payload is decoded as UTF-8. If it
 * equals an entry of _respondTo, the _advert text is sent back to the sender and the packet is not
 * reported; otherwise _onPacket gets a UdpPacketEvent on the main dispatcher.
 */
package uts.sdk.modules.zUdpDiscovery

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.parseInt

import java.net.DatagramPacket

/**
 * 原生 UDP Socket 收包辅助线程
 * 通过 java.net.DatagramSocket 进行 Socket 通信。
 */
internal open class ZUdpReceiveThread() : Thread() {
	override fun run() {
		val socket = _socket ?: return
		val buffer = ByteArray(BUFFER_SIZE)
		val packet = DatagramPacket(buffer, BUFFER_SIZE)
		receiveLoop@ while (_running) {
			try {
				// receive shrinks the packet length to the last datagram's size, so without this
				// reset a later, longer datagram would be cut off.
				packet.setLength(BUFFER_SIZE)
				socket.receive(packet)
				val ipObj = packet.getAddress()
				if (ipObj == null) continue
				val ip = ipObj.getHostAddress() ?: ""
				val port = packet.getPort()
				val nbytes = packet.getLength()
				if ("" == ip || nbytes <= 0) continue
				if (!isPrivateIpv4(ip)) continue
				val message = String(buffer.copyOfRange(0, nbytes), Charsets.UTF_8)
				// 应答（若命中 respondTo）
				val probeList: UTSArray<String> = _respondTo
				var ii: Number = 0
				while (ii < probeList.length) {
					if (probeList[ii] == message) {
						val reply = _advert
						if ("" != reply) {
							val replyBytes = reply.toByteArray(Charsets.UTF_8)
							socket.send(DatagramPacket(replyBytes, replyBytes.size, ipObj, port))
						}
						continue@receiveLoop
					}
					ii++
				}
				if (null != _onPacket) {
					val cb = _onPacket!!
					val data = UdpPacketEvent(message, ip, parseInt(port.toString()))
					// cb and data are captured now, so the main-thread callback is unaffected by
					// later packets or changes to _onPacket.
					UTSAndroid.getDispatcher("main").async(fun(_: Any?) {
						cb.invoke(data)
					}, null)
				}
			} catch (e: Exception) {
				// Errors are ignored while running; once _running is false, any exception ends the
				// thread.
				if (!_running) return
			}
		}
	}
}
