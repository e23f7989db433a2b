/*
 * Tests KeepLiveByJs under Robolectric by checking what each entry leaves behind in the shadows:
 * started and stopped services and activities, wake and Wi-Fi locks, scheduled alarms and
 * broadcasts. Registering only records a start intent. The tests then build KeepLiveService from
 * that intent with Robolectric.buildService, so its create and start-command code runs and posts
 * the foreground notification. Callbacks are read through Calls, which idles the main looper until
 * one arrives. Settings such as KeepLiveManager.largeIcon outlive a single test. For that reason
 * the tests that check them clear them first, and @After undoes registration, timers and alarms.
 */
package uts.sdk.modules.dKeepLive

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import app.fenvodex.link.Calls
import app.fenvodex.link.startHost
import io.dcloud.uts.UTSAndroid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeepLiveTest {
    /**
     * Hands this test's application to the host before the KeepLiveByJs below is created.
     */
    private val app = startHost()
    private val keepLive = KeepLiveByJs()

    /**
     * Advances the main-looper clock by ms and runs whatever falls due; with the default 0 it only
     * runs tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Takes the oldest recorded activity start off the shadow's queue, so consecutive calls see
     * consecutive starts.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @After
    fun stop() {
        // Re-initialises the host so the cleanup calls have an application even after a test that
        // called UTSAndroid.init(null).
        startHost()
        keepLive.unregisterByJs()
        keepLive.clearAllCTimerByJs()
        keepLive.cancelAleraTaskByJs()
    }

    @Test
    fun registerStartsTheServiceWhoseNotificationCarriesTheSettings() {
        // Cleared first, so the non-null large icon asserted below can only come from this test's
        // setLargeIconByJs.
        KeepLiveManager.largeIcon = null
        keepLive.setTitleByJs("Sharing")
        keepLive.setContentByJs("3 files")
        keepLive.setSmallIconByJs("icon")
        keepLive.setLargeIconByJs("icon")
        keepLive.registerByJs()
        val start = shadowOf(app).nextStartedService
        assertEquals(KeepLiveService::class.java.name, start.component!!.className)
        assertEquals("Sharing", start.getStringExtra("title"))
        assertTrue(keepLive.isRunningByJs())
        // Live time follows the looper clock: idling 1500 ms raises it by exactly 1500.
        val before = keepLive.getLiveTimeByJs().toLong()
        idle(1500)
        assertEquals(before + 1500, keepLive.getLiveTimeByJs().toLong())

        // Creates the service from the recorded intent and runs onStartCommand with start id 1;
        // the foreground notification is posted there.
        val old = Robolectric.buildService(KeepLiveService::class.java, start).create().startCommand(0, 1)
        val service = old.get()
        val notification = shadowOf(service).lastForegroundNotification
        // The test expects the module's own fixed notification id.
        assertEquals(6234542, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Sharing", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("3 files", notification.extras.getString(Notification.EXTRA_TEXT))
        // The small icon is looked up by the name "icon" as a drawable in the app's package.
        assertEquals(app.resources.getIdentifier("icon", "drawable", app.packageName), notification.smallIcon.resId)
        assertTrue(notification.getLargeIcon() != null)

        keepLive.setTitleByJs("Done")
        // Updating does not touch the running service directly; it records a new start intent
        // carrying the current title.
        keepLive.updateNotificationByJs()
        assertEquals("Done", shadowOf(app).nextStartedService.getStringExtra("title"))

        // Restart records a stop of the service followed by a new start with the current settings.
        keepLive.restartByJs()
        assertEquals(KeepLiveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val restarted = shadowOf(app).nextStartedService
        assertEquals("Done", restarted.getStringExtra("title"))
        // The system then destroys the old service and starts the new one.
        old.destroy()
        // The new instance gets start id 2 after the old one is destroyed; the running flag is
        // checked only after both steps.
        Robolectric.buildService(KeepLiveService::class.java, restarted).create().startCommand(0, 2)
        assertTrue(keepLive.isRunningByJs())
        keepLive.unregisterByJs()
        assertFalse(keepLive.isRunningByJs())
        assertEquals(KeepLiveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun backgroundMusicPlaysOneSilentLoopUntilTheServiceStops() {
        // Every media source reports 1000 ms duration and no preparation delay, so a player the
        // service creates can prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        keepLive.setBackgroundMusicEnabledByJs(false)
        keepLive.registerByJs()
        Robolectric.buildService(KeepLiveService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // With background music off, starting the service creates no player at all.
        assertTrue(players.isEmpty())
        keepLive.unregisterByJs()

        keepLive.setBackgroundMusicEnabledByJs(true)
        keepLive.registerByJs()
        val service = Robolectric.buildService(KeepLiveService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 2)
        // single() fails unless exactly one player was created by this start.
        val player = players.single()
        assertTrue(player.isPlaying && player.isLooping)
        // Left volume 0 makes the looping playback silent.
        assertEquals(0f, shadowOf(player).leftVolume)
        keepLive.updateNotificationByJs()
        // The update's start intent is delivered to the same service instance as start id 3.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        keepLive.unregisterByJs()
        service.destroy()
        // END is the state a released player reaches, so every player created, including any from
        // start id 3, is released when the service is destroyed.
        assertTrue(players.all { shadowOf(it).state == ShadowMediaPlayer.State.END })
    }

    @Test
    fun aLargeIconWithNoDrawableSetsNothing() {
        KeepLiveManager.largeIcon = null
        // A name with no matching drawable leaves largeIcon untouched, here null.
        keepLive.setLargeIconByJs("no_such_icon")
        assertNull(KeepLiveManager.largeIcon)
    }

    @Test
    fun registerWithoutAnAppContextFails() {
        // Without an application, registering throws KeepLiveFailImpl with the code, message and
        // subject checked below.
        UTSAndroid.init(null)
        try {
            keepLive.registerByJs()
            fail()
        } catch (e: KeepLiveFailImpl) {
            assertEquals(9010001, e.errCode)
            assertEquals("keep-live service start failed", e.errMsg)
            assertEquals("d-keep-live", e.errSubject)
        }
    }

    @Test
    fun notificationsFollowTheManagerAndOpenTheirSettings() {
        assertTrue(keepLive.checkAppNotificationByJs())
        // Turning notifications off in the shadow NotificationManager flips the check to false.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertFalse(keepLive.checkAppNotificationByJs())
        val answers = Calls()
        keepLive.onOpenNotificationSettingByJs(answers.callback)
        assertEquals(true, answers.next())
        val settings = started()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun wakeAndWifiLocksAreHeldAndReleased() {
        // setWakeLock creates and acquires the lock; acquireByJs acquires the same lock again, so
        // timesHeld becomes 2, and one release leaves it not held.
        keepLive.setWakeLockByJs(PowerManager.PARTIAL_WAKE_LOCK, "test:lock")
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        keepLive.acquireByJs(60000)
        assertEquals(2, shadowOf(lock).timesHeld)
        keepLive.releaseAcquireByJs()
        assertFalse(lock.isHeld)

        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        // The shadow WifiManager counts the active locks: one after wifilock, zero after
        // wifiunlock.
        keepLive.wifilockByJs()
        assertEquals(1, wifi.activeLockCount)
        keepLive.wifiunlockByJs()
        assertEquals(0, wifi.activeLockCount)
    }

    @Test
    fun batteryOptimisationFollowsThePowerManagerAndAsksForThePackage() {
        // By default the package is not exempt; the answer follows the shadow PowerManager once
        // the exemption is set.
        assertFalse(keepLive.isIgnoringBatteryOptimizationsByJs())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(keepLive.isIgnoringBatteryOptimizationsByJs())
        keepLive.requestIgnoreBatteryOptimizationsByJs()
        val request = started()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:" + app.packageName, request.dataString)
    }

    @Test
    fun timersRepeatUntilCancelledAndAlarmsCallBack() {
        val first = Calls()
        val ticks = Calls()
        // The second start replaces the first, so the 1 s timer never fires; at 2 s the 4.1 s idle
        // gives ticks at 2000 and 4000 ms, exactly two.
        keepLive.onStartCSystemTimerByJs(1, first.callback)
        keepLive.onStartCSystemTimerByJs(2, ticks.callback)
        idle(4100)
        assertTrue(first.isEmpty())
        ticks.next(); ticks.next()
        assertTrue(ticks.isEmpty())
        // After cancelling, another 4 s of idle time brings no tick.
        keepLive.cancelCSystemTimerByJs()
        idle(4000)
        assertTrue(ticks.isEmpty())
        keepLive.onStartCSystemTimerByJs(1, ticks.callback)
        // clearAllCTimer also stops a timer that has not fired yet.
        keepLive.clearAllCTimerByJs()
        idle(2000)
        assertTrue(ticks.isEmpty())

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val fired = Calls()
        keepLive.startAleraTaskByJs(5000, 60000, fired.callback)
        // Only the alarm's type and the 60000 ms interval are asserted.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(60000L, alarm.interval)
        // The shadow AlarmManager does not fire alarms by itself, so the test sends the alarm's
        // PendingIntent to reach the callback.
        alarm.operation!!.send()
        fired.next()
        keepLive.cancelAleraTaskByJs()
        // Cancelling removes the scheduled alarm entirely.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun screenNotificationClickAndBackgroundEventsReachTheirCallbacks() {
        val screen = Calls()
        val clicks = Calls()
        val background = Calls()
        keepLive.onAddScreenListenerCallbackByJs(screen.callback)
        keepLive.onAddNotificationClickListenerByJs(clicks.callback)
        keepLive.onAddBackgroundCallbackByJs(background.callback)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // setup() resumes the activity and pause() sends it back, so the background callback gets
        // false, then true.
        activity.pause()
        assertEquals(listOf(false, true), List(2) { background.next() })
        // Registered after the listeners are added; the screen broadcasts and the notification
        // below reach them only after this.
        keepLive.registerByJs()

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(KeepLiveService::class.java, start).create().startCommand(0, 1).get()
        shadowOf(service).lastForegroundNotification.contentIntent.send()
        // SCREEN_OFF reports false and SCREEN_ON true, in the order sent.
        assertEquals(listOf(false, true), List(2) { screen.next() })
        // Robolectric also hands the explicit click broadcast to the receiver registered at runtime,
        // so it may arrive twice; a device delivers it once.
        assertEquals("notification_clicked", clicks.next())

        activity.resume()
        // Resuming reports false again.
        assertEquals(false, background.next())
        keepLive.unregisterByJs()
        activity.pause()
        idle()
        // After unregister, pausing brings no background callback even once pending tasks have
        // run.
        assertTrue(background.isEmpty())
    }

    @Test
    fun aSecondRegisterLeavesOneScreenReceiver() {
        val screen = Calls()
        keepLive.onAddScreenListenerCallbackByJs(screen.callback)
        keepLive.registerByJs()
        // Registering twice must not double the screen receiver: one SCREEN_OFF gives one
        // callback, and idle() flushes any duplicate before the emptiness check.
        keepLive.registerByJs()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        assertEquals(false, screen.next())
        idle()
        assertTrue(screen.isEmpty())
    }

    @Test
    fun appControlStartsTheRightScreens() {
        val task = ShadowAppTask.newInstance()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        // The app task is the one given to the shadow ActivityManager, so its
        // excluded-from-recents flag shows the effect.
        keepLive.hideRecentTaskByJs(true)
        assertTrue(shadowOf(task).isExcludedFromRecents)

        // Going to the background starts the home screen: ACTION_MAIN with CATEGORY_HOME.
        keepLive.toBackgroundByJs()
        val home = started()
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))

        val other = ComponentName("com.example.other", "com.example.other.Main")
        val packages = shadowOf(app.packageManager)
        packages.addActivityIfNotPresent(other)
        // The other package needs a launcher activity in the shadow PackageManager, or the lookup
        // would find nothing to start.
        packages.addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        keepLive.doStartApplicationWithPackageNameByJs("com.example.other")
        assertEquals(other, started().component)
        keepLive.doStartApplicationWithPackageNameByJs("com.example.missing")
        // An unknown package starts no activity at all.
        assertNull(shadowOf(app).nextStartedActivity)

        keepLive.goAndroidSystemAppSettingByJs()
        val settings = started()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }
}
