/*
 * Drives RealtimeAudioModule through JsSide. It covers microphone capture streamed to JS as Base64
 * frame events, playback of Base64 PCM with its speaker routing, the keep-screen-on flag, and the
 * error codes. Robolectric's AudioRecord reads from the source that feed installs, and
 * ShadowAudioTrack reports the bytes played, so both directions can be compared byte for byte.
 */
package com.dordeza.realtime

import android.Manifest
import android.media.AudioManager
import android.view.WindowManager
import com.dordeza.JsSide
import com.dordeza.MainActivity
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class RealtimeAudioModuleTest {
  private val js = JsSide()
  private val realtime = js.module<RealtimeAudioModule>()

  @Before
  fun grantMicrophone() = shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO)

  /**
   * The source is static in ShadowAudioRecord, so it is cleared after each test.
   */
  @After
  fun clearMicrophone() = ShadowAudioRecord.clearSource()

  /** The microphone gives [pcm], then nothing. */
  private fun feed(pcm: ByteArray) {
    var offset = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(data: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val n = minOf(sizeInBytes, pcm.size - offset)
        // Once pcm is used up, each read returns 0 after a short sleep, so the capture thread
        // keeps polling without spinning.
        if (n == 0) Thread.sleep(10)
        System.arraycopy(pcm, offset, data, offsetInBytes, n)
        offset += n
        return n
      }
    })
  }

  @Test
  fun captureEmitsTheFedPcmInFramesOf100Ms() {
    // 9,600 bytes make exactly two frames of 4,800 bytes, each reported as 100 ms. The varying
    // byte values let the final comparison catch lost or reordered frames.
    val pcm = ByteArray(2 * 4_800) { (it * 7).toByte() }
    feed(pcm)
    assertNull(js.call { realtime.startCapture(it) }.code)
    val frames = List(2) { js.nextEvent()!! }
    js.call { realtime.stopCapture(it) }

    val captured = ByteArrayOutputStream()
    for ((name, payload) in frames) {
      assertEquals("RealtimeAudioFrame", name)
      assertEquals(100.0, payload.getDouble("durationMs"), 0.0)
      val bytes = Base64.getDecoder().decode(payload.getString("base64"))
      assertEquals(4_800, bytes.size)
      captured.write(bytes)
    }
    assertArrayEquals(pcm, captured.toByteArray())
  }

  @Test
  fun playbackGoesToTheSpeakerAndStopCaptureRestoresTheRouting() {
    val played = ByteArrayOutputStream()
    // Playback runs off the test thread, so both the listener and awaitPlayed take the same lock
    // on the collected bytes.
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
    val audioManager = js.app.getSystemService(AudioManager::class.java)!!
    // Set to a mode other than communication mode, so the restore after stopCapture can be told
    // apart.
    audioManager.mode = AudioManager.MODE_RINGTONE
    feed(ByteArray(0))
    js.call { realtime.startCapture(it) }

    val pcm = ByteArray(960) { (it * 3).toByte() }
    assertNull(js.call { realtime.enqueuePlayback(Base64.getEncoder().encodeToString(pcm), it) }.code)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
    assertTrue(audioManager.isSpeakerphoneOn)
    // Polls for up to 5 s until size bytes have been played, then returns whatever arrived. A
    // shortfall therefore fails the array comparison instead of hanging.
    val awaitPlayed = { size: Int ->
      val end = System.currentTimeMillis() + 5_000
      while (synchronized(played) { played.size() } < size && System.currentTimeMillis() < end) Thread.sleep(10)
      synchronized(played) { played.toByteArray() }
    }
    assertArrayEquals(pcm, awaitPlayed(pcm.size))
    assertNull(js.call { realtime.flushPlayback(it) }.code)

    js.call { realtime.stopCapture(it) }
    // stopCapture is expected to restore the mode set before capture, RINGTONE here, and to turn
    // the speaker off.
    assertEquals(AudioManager.MODE_RINGTONE, audioManager.mode)
    assertFalse(audioManager.isSpeakerphoneOn)

    // A chunk sent at once after a stop plays on the new track; a reload restores the routing.
    js.call { realtime.startCapture(it) }
    js.call { realtime.enqueuePlayback(Base64.getEncoder().encodeToString(pcm), it) }
    // The collected stream keeps growing across tracks, so two copies of pcm are expected in
    // total.
    assertArrayEquals(pcm + pcm, awaitPlayed(2 * pcm.size))
    js.reload()
    assertEquals(AudioManager.MODE_RINGTONE, audioManager.mode)
  }

  @Test
  fun keepScreenOnSetsAndClearsTheFlagOnTheCurrentActivity() {
    // With no current activity set, the call is rejected.
    assertEquals("REALTIME_AUDIO_KEEP_SCREEN_ON_ERROR", js.call { realtime.setKeepScreenOn(true, it) }.code)

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    js.context.currentActivity = activity
    // Kotlin's infix and binds tighter than !=, so the bit is masked first and the result is then
    // compared with 0.
    val keepScreenOn = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
    js.call { realtime.setKeepScreenOn(true, it) }
    assertTrue(keepScreenOn())
    js.call { realtime.setKeepScreenOn(false, it) }
    assertFalse(keepScreenOn())
  }

  @Test
  fun errorPaths() {
    assertEquals("REALTIME_AUDIO_NOT_CAPTURING", js.call { realtime.stopCapture(it) }.code)
    // This input is rejected even though no capture has started.
    assertEquals("REALTIME_AUDIO_PLAYBACK_ERROR", js.call { realtime.enqueuePlayback("abcde", it) }.code)

    feed(ByteArray(0))
    js.call { realtime.startCapture(it) }
    assertEquals("REALTIME_AUDIO_BUSY", js.call { realtime.startCapture(it) }.code)
    js.call { realtime.stopCapture(it) }

    shadowOf(js.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("REALTIME_AUDIO_PERMISSION_DENIED", js.call { realtime.startCapture(it) }.code)
  }
}
