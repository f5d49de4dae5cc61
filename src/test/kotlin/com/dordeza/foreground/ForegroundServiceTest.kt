/*
 * Checks ForegroundServiceBridge and the service it controls. start and stop send intents for
 * TorrenForegroundService, and isRunning reports the service from ActivityManager's running
 * services. The service posts its notification on a low-importance channel, and BootReceiver
 * starts the service after boot. Robolectric records started services instead of running them, so
 * the start test builds the service from the recorded intent.
 */
package com.dordeza.foreground

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.dordeza.JsSide
import com.dordeza.MainActivity
import com.dordeza.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
  private val js = JsSide()
  private val bridge = js.module<ForegroundServiceBridge>()
  private val app = shadowOf(js.app)

  @Test
  fun startRunsTheServiceInTheForegroundWithItsNotification() {
    assertEquals(true, js.call { bridge.start(it) }.value)
    val intent = app.nextStartedService
    assertEquals(TorrenForegroundService.ACTION_START, intent.action)
    // create() then startCommand() run the service as the system would. After that, its foreground
    // notification and channel exist to be checked.
    val service = Robolectric.buildService(TorrenForegroundService::class.java, intent).create().startCommand(0, 1).get()

    val shadow = shadowOf(service)
    assertEquals(9342, shadow.lastForegroundNotificationId)
    val notification = shadow.lastForegroundNotification
    assertEquals("torren_listening", notification.channelId)
    val channel = js.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("torren_listening")
    assertEquals("Écoute vocale Torren", channel.name)
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    assertEquals("🎙️ Torren écoute", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("Léa est prête.", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
    assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
    // Tapping the notification is expected to open MainActivity; the test reads this from the
    // PendingIntent's saved intent.
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
  }

  @Test
  fun stopStopsTheServiceAndIsRunningReadsTheRunningServices() {
    assertEquals(true, js.call { bridge.stop(it) }.value)
    assertEquals(TorrenForegroundService::class.java.name, app.nextStoppedService.component!!.className)

    // With no running services listed, isRunning resolves false. Listing one whose component is
    // the service makes it resolve true, so the check matches by component.
    assertEquals(false, js.call { bridge.isRunning(it) }.value)
    val running = ActivityManager.RunningServiceInfo().apply {
      service = ComponentName(js.app, TorrenForegroundService::class.java)
    }
    shadowOf(js.app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
    assertEquals(true, js.call { bridge.isRunning(it) }.value)
  }

  @Test
  fun bootReceiverStartsTheServiceOnBootOnly() {
    for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
      // Sent as broadcasts so that the manifest's receiver and its intent filter are exercised;
      // idle() delivers them on the main looper.
      js.app.sendBroadcast(Intent(action))
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(TorrenForegroundService::class.java.name, app.nextStartedService.component!!.className)
    }
    // Called directly, which bypasses the manifest filter, so this checks that the receiver itself
    // ignores actions other than the boot ones.
    BootReceiver().onReceive(js.app, Intent(Intent.ACTION_SCREEN_ON))
    assertNull(app.nextStartedService)
  }
}
