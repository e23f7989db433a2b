/*
 * Tests the hotspot module under Robolectric, with RecordingP2pManager shadowing WifiP2pManager.
 * start calls startNativeHotspotByJs and then runs before, which plays the system's part: it sets
 * the P2P group info, idles the main looper, or fires LocalOnlyHotspot callbacks. Only then does
 * start wait for the result. RecordingP2pManager keeps its records in static fields, which the
 * test's init resets. Module globals such as _p2pChannel, _isP2pActive and _activeSsid are read
 * directly. stop runs after every test, so no hotspot is reused across tests.
 */
package uts.sdk.modules.zWifiHotspot

import android.app.Activity
import android.net.wifi.ILocalOnlyHotspotCallback
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import app.fenvodex.link.Calls
import app.fenvodex.link.startHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager
import java.time.Duration

/** Robolectric's P2P shadow, also keeping the config asked for and counting the group-info reads. */
@Implements(WifiP2pManager::class)
class RecordingP2pManager : ShadowWifiP2pManager() {
    companion object {
        /**
         * Static across tests; ZWifiHotspotTest resets both fields in its init.
         */
        var config: WifiP2pConfig? = null
        var groupInfoReads = 0
    }

    @Implementation
    override fun createGroup(c: WifiP2pManager.Channel, config: WifiP2pConfig, listener: WifiP2pManager.ActionListener?) {
        // Recorded before calling super, so the config is kept even when the shadow reports a
        // failure.
        RecordingP2pManager.config = config
        super.createGroup(c, config, listener)
    }

    @Implementation
    override fun requestGroupInfo(c: WifiP2pManager.Channel, listener: WifiP2pManager.GroupInfoListener?) {
        // Counts every read, including the retries made after an empty group.
        groupInfoReads++
        super.requestGroupInfo(c, listener)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingP2pManager::class])
class ZWifiHotspotTest {
    private val app = startHost()
    private val p2p = app.getSystemService(WifiP2pManager::class.java)

    init {
        RecordingP2pManager.config = null
        RecordingP2pManager.groupInfoReads = 0
    }

    private fun group(name: String, passphrase: String) = WifiP2pGroup().also {
        shadowOf(it).setNetworkName(name)
        shadowOf(it).setPassphrase(passphrase)
    }

    /** The system's side of LocalOnlyHotspot: the callback that WifiManager registered with it. */
    private fun localOnlyHotspot(): ILocalOnlyHotspotCallback {
        // Reflection on a private framework field; its name must match the WifiManager that
        // Robolectric loads.
        val field = WifiManager::class.java.getDeclaredField("mLOHSCallbackProxy").apply { isAccessible = true }
        return field.get(app.getSystemService(WifiManager::class.java)) as ILocalOnlyHotspotCallback
    }

    /**
     * before runs after the start call, so the module has already issued its P2P or hotspot
     * requests when the system's answers are played.
     */
    private fun start(before: () -> Unit = {}): HotspotStartResult {
        val calls = Calls()
        startNativeHotspotByJs(calls.callback)
        before()
        return calls.next() as HotspotStartResult
    }

    @After
    fun stop() {
        stopNativeHotspotByJs()
    }

    @Test
    fun aP2pGroupGivesItsSsidAndPassphrase() {
        // The name " \"DIRECT-Sc Room\" " is expected back as "DIRECT-Sc Room": outer spaces and
        // quotes are stripped, but the inner space stays. Likewise "\"pass1234\"" comes back as
        // "pass1234".
        val result = start { shadowOf(p2p).setGroupInfo(_p2pChannel, group(" \"DIRECT-Sc Room\" ", "\"pass1234\"")) }
        assertTrue(result.success)
        assertEquals("P2P 局域网热点开启成功", result.message)
        assertEquals("DIRECT-Sc Room", result.ssid)
        assertEquals("pass1234", result.password)

        val config = RecordingP2pManager.config!!
        assertEquals("DIRECT-Sc" + Build.MODEL.replace(" ", ""), config.networkName)
        assertEquals(8, config.passphrase.length)
        assertTrue(config.passphrase, config.passphrase.all { it in "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ" })

        // A second start while the group is active reuses it, with the same credentials.
        val again = start()
        assertEquals("复用当前热点", again.message)
        assertEquals(listOf("DIRECT-Sc Room", "pass1234"), listOf(again.ssid, again.password))
    }

    @Test
    fun stopClearsTheStateSoTheNextStartMakesANewHotspot() {
        start { shadowOf(p2p).setGroupInfo(_p2pChannel, group("DIRECT-Sc-one", "pass1234")) }
        stopNativeHotspotByJs()
        assertFalse(_isP2pActive)
        assertEquals("", _activeSsid)
        val next = start { shadowOf(p2p).setGroupInfo(_p2pChannel, group("DIRECT-Sc-two", "pass5678")) }
        assertEquals("DIRECT-Sc-two", next.ssid)
    }

    @Test
    fun anEmptyGroupIsReadAgainThreeTimesThenLocalOnlyHotspotAnswers() {
        val config = SoftApConfiguration.Builder().setSsid("Lohs Net")
            .setPassphrase("lohs-key-1", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build()
        val result = start {
            // No group info is set, so the looper is idled in 100 ms steps until the group has
            // been read 4 times (the first read plus three retries). Only then does the system
            // answer LocalOnlyHotspot.
            while (RecordingP2pManager.groupInfoReads < 4) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            localOnlyHotspot().onHotspotStarted(config)
        }
        // Exactly 4 reads: none after falling back.
        assertEquals(4, RecordingP2pManager.groupInfoReads)
        assertTrue(result.success)
        assertEquals("原生热点开启成功", result.message)
        assertEquals(listOf("Lohs Net", "lohs-key-1"), listOf(result.ssid, result.password))
        assertEquals("复用当前热点", start().message)
    }

    @Test
    fun aLocalOnlyHotspotWithNoLegacyConfigGivesItsOwnSsidAndPassphrase() {
        // BUSY makes createGroup fail, so the module goes straight to LocalOnlyHotspot.
        shadowOf(p2p).setNextActionFailure(WifiP2pManager.BUSY)
        // A WPA3-only hotspot has no legacy WifiConfiguration form.
        val config = SoftApConfiguration.Builder().setSsid("Lohs Sae")
            .setPassphrase("sae-key-1", SoftApConfiguration.SECURITY_TYPE_WPA3_SAE).build()
        val result = start {
            // Runs pending main-looper work so that the LocalOnlyHotspot request is registered
            // before its callback fires.
            shadowOf(Looper.getMainLooper()).idle()
            localOnlyHotspot().onHotspotStarted(config)
        }
        assertTrue(result.success)
        assertEquals(listOf("Lohs Sae", "sae-key-1"), listOf(result.ssid, result.password))
    }

    @Test
    fun aCreateGroupFailureFallsBackAndLocalOnlyHotspotFailureIsReported() {
        shadowOf(p2p).setNextActionFailure(WifiP2pManager.BUSY)
        val result = start {
            shadowOf(Looper.getMainLooper()).idle()
            localOnlyHotspot().onHotspotFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE)
        }
        assertFalse(result.success)
        // ERROR_INCOMPATIBLE_MODE is 3 in the Android framework, which the message shows.
        assertEquals("开启热点失败 (code: 3)", result.message)
        // No group reads happen because createGroup failed.
        assertEquals(0, RecordingP2pManager.groupInfoReads)
    }

    @Test
    fun settingsOpenFromTheHostsActivityOnly() {
        // Without a host activity this returns false; once startHost gets an activity, tether
        // settings open from that activity.
        assertFalse(openNativeHotspotSettingsByJs())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        startHost(activity)
        assertTrue(openNativeHotspotSettingsByJs())
        assertEquals("android.settings.TETHER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }
}
