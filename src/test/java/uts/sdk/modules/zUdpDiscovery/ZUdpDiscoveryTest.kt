/*
 * Tests the UDP discovery module and the HTTP sweep against a peer process in a Linux network
 * namespace, which the companion builds once for the class and deletes afterwards. The setup needs
 * the ip command, with rights to add namespaces and links, and python3. Each peer is a short
 * python3 run started inside the namespace through "ip netns exec". Its stdout lines give its own
 * port, a readiness mark, or what it received and from which port. UDP tests start a listener that
 * answers "probe" with an advert. Sweep tests start the HTTP server on the same port number, so
 * stop shuts down both the listener and the server.
 */
package uts.sdk.modules.zUdpDiscovery

import app.fenvodex.link.Calls
import app.fenvodex.link.freePort
import app.fenvodex.link.startHost
import app.fenvodex.link.waitFor
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.zHttpServer.HttpRequest
import uts.sdk.modules.zHttpServer.StartServerOptionsJSONObject
import uts.sdk.modules.zHttpServer.getByJs
import uts.sdk.modules.zHttpServer.sendResponseByJs
import uts.sdk.modules.zHttpServer.startServerByJs
import uts.sdk.modules.zHttpServer.stopServerByJs
import java.net.DatagramSocket

/**
 * The receiver drops loopback senders, so the peer is a test host of this run's own: a network
 * namespace joined to this machine by a veth pair (this side 10.231.77.1, the host 10.231.77.2).
 */
@RunWith(RobolectricTestRunner::class)
class ZUdpDiscoveryTest {
    companion object {
        const val NS = "zudp-test"
        /**
         * The address that the peer binds to, and the fromIp expected on packets delivered to
         * onPacket.
         */
        const val HOST = "10.231.77.2"

        /**
         * The command's output goes to the test's own console; with check, a nonzero exit fails
         * the test, with the command line as the message.
         */
        private fun ip(vararg args: String, check: Boolean = true) {
            val code = ProcessBuilder("ip", *args).inheritIO().start().waitFor()
            if (check) assertEquals(args.joinToString(" "), 0, code)
        }

        @BeforeClass @JvmStatic
        fun makeTestHost() {
            // Clears a namespace left over from an earlier run, which would otherwise make "netns
            // add" fail.
            dropTestHost()
            ip("netns", "add", NS)
            ip("link", "add", "zudpr", "type", "veth", "peer", "name", "zudpn")
            // One end of the veth pair is moved into the namespace; the other, zudpr, stays on
            // this side as 10.231.77.1.
            ip("link", "set", "zudpn", "netns", NS)
            ip("addr", "add", "10.231.77.1/24", "dev", "zudpr")
            ip("link", "set", "zudpr", "up")
            ip("netns", "exec", NS, "ip", "addr", "add", "$HOST/24", "dev", "zudpn")
            ip("netns", "exec", NS, "ip", "link", "set", "zudpn", "up")
        }

        @AfterClass @JvmStatic
        fun dropTestHost() {
            // Deleting the namespace destroys zudpn, and deleting one end of a veth pair deletes
            // the other, so zudpr goes too; check is off because the namespace may not exist.
            ip("netns", "del", NS, check = false)
        }

        /** On the test host: sends argv[2] to argv[3] and prints its own port and any reply; or waits for one packet on argv[3]. */
        private const val PEER = """
import socket, sys
s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
s.settimeout(float(sys.argv[4]))
if sys.argv[1] == 'send':
    s.bind(('$HOST', 0)); print(s.getsockname()[1], flush=True)
    s.sendto(sys.argv[2].encode(), ('10.231.77.1', int(sys.argv[3])))
else:
    s.bind(('$HOST', int(sys.argv[3]))); print('ready', flush=True)
try:
    data, peer = s.recvfrom(2048); print(data.decode() + '|' + str(peer[1]))
except socket.timeout:
    print('<none>')
"""
    }

    private val port = freePort()

    init {
        // Only the side effect of starting the host is needed here; its return value is unused.
        startHost()
    }

    private fun peer(mode: String, message: String, port: Int, timeout: String, onReady: () -> Unit = {}): List<String> {
        val process = ProcessBuilder("ip", "netns", "exec", NS, "python3", "-c", PEER, mode, message, port.toString(), timeout).start()
        val lines = process.inputStream.bufferedReader()
        val first = lines.readLine()
        if (mode == "listen") onReady()
        waitFor { !process.isAlive }
        return listOf(first, lines.readLine())
    }

    /**
     * Only the message "probe" is answered with the advert; the Boolean result tells whether the
     * listener started.
     */
    private fun listen(onPacket: UTSCallback?, advert: String = "advert-1") = startUdpListenerByJs(UdpStartOptionsJSONObject().apply {
        port = this@ZUdpDiscoveryTest.port
        respondTo = _uA("probe")
        this.advert = advert
        this.onPacket = onPacket
    })

    @After
    fun stop() {
        stopUdpListenerByJs()
        stopServerByJs()
    }

    @Test
    fun probesAreAnsweredAndOtherPacketsReachOnPacket() {
        val packets = Calls()
        assertTrue(listen(packets.callback))
        assertTrue(isUdpRunningByJs())
        // The reply comes from the listener's own port, so the peer sees "advert-1|port".
        assertEquals("advert-1|$port", peer("send", "probe", port, "3")[1])

        // "hello" is not in respondTo, so the peer gets no reply within 0.3 s; instead the packet
        // reaches onPacket with the peer's address and port.
        val (hostPort, reply) = peer("send", "hello", port, "0.3")
        assertEquals("<none>", reply)
        val event = packets.next() as UdpPacketEvent
        assertEquals("hello", event.data)
        assertEquals(HOST, event.fromIp)
        assertEquals(hostPort.toInt(), event.fromPort.toInt())
        // The test expects exactly one event: the earlier probe, which was answered, must not have
        // reached onPacket.
        assertTrue(packets.isEmpty())

        val replaced = Calls()
        // Both the callback and the advert are replaced while the listener keeps running.
        onUdpPacketByJs(replaced.callback)
        setUdpAdvertByJs("advert-2")
        assertEquals("advert-2|$port", peer("send", "probe", port, "3")[1])
        peer("send", "again", port, "0.3")
        assertEquals("again", (replaced.next() as UdpPacketEvent).data)

        stopUdpListenerByJs()
        assertFalse(isUdpRunningByJs())
        // A port already bound by another socket makes the start return false and leaves the
        // listener stopped.
        DatagramSocket(0).use { taken -> assertFalse(startUdpListenerByJs(UdpStartOptionsJSONObject().apply { port = taken.localPort })) }
        assertFalse(isUdpRunningByJs())
    }

    @Test
    fun sendUdpGoesOutFromTheListeningSocket() {
        assertTrue(listen(null))
        val hostPort = freePort()
        val send = { sendUdpByJs("hi host", HOST, hostPort) }
        // The datagram's source port equals the listener's port, which shows it left through the
        // listening socket.
        assertEquals(listOf("ready", "hi host|$port"), peer("listen", "", hostPort, "3", send))

        stopUdpListenerByJs()
        assertEquals(listOf("ready", "<none>"), peer("listen", "", hostPort, "0.5", send))
    }

    @Test
    fun lanInterfacesHoldThisSideOfTheTestHostsLink() {
        // The result is JSON text for a list of objects with name and address; loopback must be
        // left out.
        val interfaces = (JSON.parse(getLanInterfacesByJs()) as List<*>).map { it as UTSJSONObject }
        val link = interfaces.single { it["name"] == "zudpr" }
        assertEquals("10.231.77.1", link["address"])
        assertTrue(interfaces.none { it["name"] == "lo" })
    }

    /**
     * body() runs on each request, so reassigning info in a test changes what later sweeps read.
     */
    private fun serveInfo(body: () -> String) {
        getByJs("/api/v1/info", UTSCallback { args -> sendResponseByJs((args[0] as HttpRequest).requestId, _uO("body" to body())) })
        val started = Calls()
        startServerByJs(StartServerOptionsJSONObject().apply { port = this@ZUdpDiscoveryTest.port; success = started.callback })
        started.next()
    }

    @Test
    fun sweepListsPeersWhoseInfoHasTheMarkers() {
        var info = JSON.stringify(_uO("name" to "peer", "platform" to "android"))
        serveInfo { info }
        // Nothing listens on the namespace peer in this test, so only the loopback target can be
        // found.
        val targets = JSON.stringify(_uA("127.0.0.1", HOST))

        val found = Calls()
        nativeSweepHttpByJs(targets, port, 1000, found.callback)
        val results = JSON.parse((found.next() as HttpProbeResult).resultsJson) as List<*>
        val peer = results.single() as UTSJSONObject
        assertEquals("127.0.0.1", peer["ip"])
        // jsonText carries the peer's info parsed as an object.
        assertEquals("android", peer.getJSON("jsonText")!!["platform"])

        // Without "platform", the same peer is no longer listed.
        info = JSON.stringify(_uO("name" to "peer"))
        val none = Calls()
        nativeSweepHttpByJs(targets, port, 1000, none.callback)
        assertEquals("[]", (none.next() as HttpProbeResult).resultsJson)

        // Cut short, the body has the markers but is no JSON object: the peer is left out.
        info = "{\"name\":\"peer\",\"platform\":\"android\""
        val cut = Calls()
        nativeSweepHttpByJs(targets, port, 1000, cut.callback)
        assertEquals("[]", (cut.next() as HttpProbeResult).resultsJson)
    }

    @Test
    fun sweepWaitsForProbesPastTheFirstRounds() {
        serveInfo { JSON.stringify(_uO("name" to "peer", "platform" to "android")) }
        // The test host takes connections and never answers, so each of these probes runs out its read timeout.
        val silent = ProcessBuilder("ip", "netns", "exec", NS, "python3", "-c",
            "import socket, time\ns = socket.socket(); s.bind(('$HOST', $port)); s.listen(512); print('ready', flush=True); time.sleep(30)").start()
        try {
            assertEquals("ready", silent.inputStream.bufferedReader().readLine())
            // Four rounds of 64 silent probes come first; the loopback probe starts only after them.
            val targets = JSON.stringify(_uA(*Array(256) { HOST }, "127.0.0.1"))
            val found = Calls()
            nativeSweepHttpByJs(targets, port, 1000, found.callback)
            // A longer wait than usual: the test expects the sweep to report only after the
            // loopback probe, queued behind all the silent ones, has finished.
            val results = JSON.parse((found.next(20000) as HttpProbeResult).resultsJson) as List<*>
            assertEquals("127.0.0.1", (results.single() as UTSJSONObject)["ip"])
        } finally {
            // Ends the sleeping peer even when an assertion fails.
            silent.destroy()
        }
    }

    @Test
    fun privateAddressAndExcludedInterfaceRules() {
        // The 172.16–172.31 range is checked at both of its edges; loopback does not count as
        // private.
        for (ip in listOf("10.0.0.1", "192.168.1.1", "172.16.0.1", "172.31.255.1")) assertTrue(ip, isPrivateIpv4(ip))
        for (ip in listOf("172.15.0.1", "172.32.0.1", "192.169.0.1", "127.0.0.1", "11.0.0.1")) assertFalse(ip, isPrivateIpv4(ip))
        // "br-1a" is excluded but "br0" is not, and "local" is kept although it starts with "lo",
        // so exclusion is more than a plain prefix match.
        for (name in listOf("lo", "rmnet_data0", "CCMNI1", "pdp_ip0", "docker0", "veth12", "vmnet8", "vboxnet0", "virbr0", "br-1a")) {
            assertTrue(name, isExcludedLanInterface(name))
        }
        for (name in listOf("wlan0", "eth0", "ap0", "br0", "local")) assertFalse(name, isExcludedLanInterface(name))
    }
}
