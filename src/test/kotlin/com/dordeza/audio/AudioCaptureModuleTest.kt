/*
 * Drives AudioCaptureModule through JsSide as JS would: start, stop, cancel, the maximum-duration
 * timer, a bridge reload, and the error codes. Robolectric's MediaRecorder writes no audio, so
 * startWritten creates the file itself. In one test, FailingRecorder replaces the recorder's
 * shadow so that start and stop throw. Each test gets a new JsSide, so module state does not carry
 * over between tests.
 */
package com.dordeza.audio

import android.Manifest
import android.media.MediaRecorder
import android.os.Looper
import com.dordeza.JsSide
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class AudioCaptureModuleTest {
  private val js = JsSide()
  private val audio = js.module<AudioCaptureModule>()

  @Before
  fun grantMicrophone() = shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO)

  /** Starts a capture and writes the file at its path, as the device's recorder would. */
  private fun startWritten(maxDurationMs: Int): File {
    // The resolved map's path is where the recording is expected. Writing 1234 bytes there lets
    // the test check stopRecording's sizeBytes exactly.
    val path = (js.call { audio.startRecording(maxDurationMs, it) }.value as WritableMap).getString("path")!!
    return File(path).apply { writeBytes(ByteArray(1234)) }
  }

  @Test
  fun stopResolvesTheFileAndEmitsFinished() {
    val file = startWritten(0)
    assertEquals(js.app.cacheDir, file.parentFile)
    assertTrue(file.name, file.name.matches(Regex("torren-cmd-\\d+\\.m4a")))

    val result = js.call { audio.stopRecording(it) }.value as WritableMap
    assertEquals(file.path, result.getString("path"))
    assertEquals(1234.0, result.getDouble("sizeBytes"), 0.0)
    assertTrue(result.getDouble("durationMs") >= 0)
    val (name, payload) = js.nextEvent()!!
    assertEquals("AudioCaptureFinished", name)
    assertEquals(result.toHashMap(), payload.toHashMap())
  }

  @Test
  fun maxDurationFinishesByItselfAndCancelOrReloadDeletesTheFile() {
    startWritten(500)
    // Advancing the main looper's clock by the 500 ms limit fires the module's timer, so the
    // capture ends without any stopRecording call.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    assertEquals("AudioCaptureFinished", js.nextEvent()!!.first)

    val file = startWritten(0)
    assertNull(js.call { audio.cancelRecording(it) }.value)
    assertFalse(file.exists())
    assertEquals("AUDIO_NOT_RECORDING", js.call { audio.stopRecording(it) }.code)

    val inProgress = startWritten(0)
    // A reload invalidates the module, which is expected to delete the file of a capture still in
    // progress.
    js.reload()
    assertFalse(inProgress.exists())
  }

  /** The device's recorder where it fails: start() while another app holds the microphone, stop() after too little audio. */
  @Implements(MediaRecorder::class)
  class FailingRecorder : ShadowMediaRecorder() {
    /**
     * Static, so the test can choose the failure mode and read the last shadow created. The test
     * that sets micInUse resets it itself.
     */
    companion object {
      var micInUse = false
      var last: FailingRecorder? = null
    }

    @Implementation
    override fun start() {
      last = this
      if (!micInUse) return super.start()
      File(outputPath).createNewFile() // prepare() made it on the device
      throw IllegalStateException("microphone in use")
    }

    @Implementation
    override fun stop(): Unit = throw RuntimeException("stop failed")
  }

  @Test
  @Config(shadows = [FailingRecorder::class])
  fun aFailedStartReleasesTheRecorderAndAFailedStopReportsAnError() {
    FailingRecorder.micInUse = true
    // With the microphone busy, start is rejected. The recorder is expected to be released, and
    // the file created before the throw is expected to be deleted, leaving the cache empty.
    assertEquals("AUDIO_START_ERROR", js.call { audio.startRecording(0, it) }.code)
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.last!!.state)
    assertEquals(0, js.app.cacheDir.list()!!.size)

    FailingRecorder.micInUse = false
    val file = startWritten(0)
    // Under this shadow stop() always throws; the expected outcome is an AudioCaptureError event
    // and no file left behind.
    js.call { audio.stopRecording(it) }
    assertEquals("AudioCaptureError", js.nextEvent()!!.first)
    assertFalse(file.exists())
  }

  @Test
  fun errorPaths() {
    js.call { audio.startRecording(0, it) }
    assertEquals("AUDIO_RECORDER_BUSY", js.call { audio.startRecording(0, it) }.code)

    // No file was written at the path, and stopping then ends in an AudioCaptureError event
    // carrying AUDIO_STOP_ERROR. The next stop is rejected, so even a failed stop ends the
    // capture.
    js.call { audio.stopRecording(it) }
    val (name, payload) = js.nextEvent()!!
    assertEquals("AudioCaptureError", name)
    assertEquals("AUDIO_STOP_ERROR", payload.getString("code"))
    assertEquals("AUDIO_NOT_RECORDING", js.call { audio.stopRecording(it) }.code)

    shadowOf(js.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("AUDIO_PERMISSION_DENIED", js.call { audio.startRecording(0, it) }.code)
  }
}
