/*
 * Runs the app end to end under Robolectric and prints what two JS calls produce: starting the
 * foreground service, and asking whether the Vosk model is ready. JsSide builds the bridge context
 * and collects events. The test then drives the started service by hand, because Robolectric
 * records startService intents instead of running the service.
 */
package com.dordeza

import android.Manifest
import android.app.Notification
import com.dordeza.foreground.ForegroundServiceBridge
import com.dordeza.foreground.TorrenForegroundService
import com.dordeza.vosk.VoskModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: the app under Robolectric, with the host's part played as React Native and Android
 * would, and two JS calls. Run it with `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val js = JsSide()
    shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    js.context.currentActivity = activity

    println("ForegroundServiceBridge.start: " + js.call { js.module<ForegroundServiceBridge>().start(it) })
    val intent = shadowOf(js.app).nextStartedService
    // create() then startCommand() run the lifecycle a device would run, so that the service's
    // foreground notification exists to be read below.
    val service = Robolectric.buildService(TorrenForegroundService::class.java, intent).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) +
      " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT))

    println("VoskModule.isModelReady: " + js.call { js.module<VoskModule>().isModelReady(it) })
    // Prints any events queued during both calls, in arrival order.
    js.events.forEach { (name, payload) -> println("event $name $payload") }
  }
}
