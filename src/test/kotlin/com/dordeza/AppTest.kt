/*
 * Checks under Robolectric that the manifest wires the app together: the application object is
 * MainApplication, the launcher intent opens MainActivity, that activity survives setup, and the
 * host's packages yield the four modules in TorrenPackage's order.
 */
package com.dordeza

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun appStartsAndItsPackageHandsTheFourModules() {
    val app = RuntimeEnvironment.getApplication()
    assertEquals(MainApplication::class.java, app.javaClass)
    // Both !! operators fail the test outright if no launcher activity is declared.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertFalse(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().isFinishing)

    assertEquals(
      listOf("AudioCaptureModule", "RealtimeAudioModule", "ForegroundServiceBridge", "VoskModule"),
      JsSide().modules.map { it.getName() },
    )
  }
}
