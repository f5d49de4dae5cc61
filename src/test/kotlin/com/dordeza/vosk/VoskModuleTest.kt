/*
 * Drives VoskModule through JsSide: downloading the model from a local HTTP server, init and
 * start, the wake-word and SOS events, and restart, stop and destroy. setUp serves a small zip
 * shaped like a published model and feeds the microphone silence. listen brings the module to a
 * running listener with a 0.6 threshold. tearDown destroys the module so that no listener thread
 * outlives a test.
 */
package com.dordeza.vosk

import android.Manifest
import com.dordeza.JsSide
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.vosk.Recognizer

@RunWith(RobolectricTestRunner::class)
class VoskModuleTest {
  private val js = JsSide()
  private val vosk = js.module<VoskModule>()
  /**
   * Port 0 lets the system pick a free port, which modelUrl and the absent URL read back from
   * server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  /** A model zip as Vosk publishes them: everything under one top folder. */
  private val modelZip = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip ->
      for (name in listOf("am/final.mdl", "conf/model.conf", "graph/words.txt")) {
        // All entries share one top folder, which ModelDownloader strips when unpacking, so am,
        // conf and graph land directly in the model directory.
        zip.putNextEntry(ZipEntry("vosk-model-small-fr-0.22/$name"))
        zip.write(ByteArray(20_000) { it.toByte() })
      }
    }
  }.toByteArray()
  /**
   * Lower-case hex, the form ModelDownloader produces; its comparison ignores case anyway.
   */
  private val modelSha256 = MessageDigest.getInstance("SHA-256").digest(modelZip).joinToString("") { "%02x".format(it) }
  private val modelUrl = "http://127.0.0.1:${server.address.port}/model.zip"

  @Before
  fun setUp() {
    server.createContext("/model.zip") { exchange ->
      exchange.sendResponseHeaders(200, modelZip.size.toLong())
      exchange.responseBody.use { it.write(modelZip) }
    }
    server.start()
    shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Silence from the microphone, at about the pace of a device's reads.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(data: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // The 10 ms sleep paces the listener's read loop. The buffer is reported as full but is
        // left unwritten.
        Thread.sleep(10)
        return sizeInBytes
      }
    })
  }

  @After
  fun tearDown() {
    js.call { vosk.destroy(it) }
    ShadowAudioRecord.clearSource()
    server.stop(0)
  }

  private fun isModelReady() = js.call { vosk.isModelReady(it) }.value

  /** Downloads the model, init(grammar, 0.6) and start; the events so far are dropped. */
  private fun listen(grammar: String) {
    assertNull(js.call { vosk.downloadModel(modelUrl, modelSha256, it) }.code)
    assertNull(js.call { vosk.init(grammar, 0.6, it) }.code)
    assertNull(js.call { vosk.start(it) }.code)
    // Drops the download's progress events, so later events come only from the listener.
    js.events.clear()
  }

  private fun nextEvent() = js.nextEvent()!!.let { (name, payload) -> name to payload.toHashMap() }

  @Test
  fun downloadModelInstallsItAndReportsProgress() {
    assertEquals(false, isModelReady())
    assertNull(js.call { vosk.downloadModel(modelUrl, modelSha256, it) }.code)
    assertEquals(true, isModelReady())

    // Polling until the queue is empty collects every event of the download. All of them are
    // progress events, and the last reports bytes equal to total.
    val progress = generateSequence { js.events.poll() }.toList()
    assertEquals(setOf(VoskModule.EVENT_MODEL_PROGRESS), progress.map { it.first }.toSet())
    val last = progress.last().second
    assertEquals(modelZip.size.toDouble(), last.getDouble("bytes"), 0.0)
    assertEquals(modelZip.size.toDouble(), last.getDouble("total"), 0.0)
  }

  @Test
  fun aFailedDownloadRejectsAndLeavesNoModel() {
    val absent = "http://127.0.0.1:${server.address.port}/absent.zip"
    // The server has no handler for this path and answers 404, so ModelDownloader throws before
    // anything is unpacked.
    assertEquals("VOSK_MODEL_ERROR", js.call { vosk.downloadModel(absent, modelSha256, it) }.code)
    val wrong = "0".repeat(64)
    // A digest that does not match the zip's, so ModelDownloader rejects the download before
    // unzipping and no model is installed.
    assertEquals("VOSK_MODEL_ERROR", js.call { vosk.downloadModel(modelUrl, wrong, it) }.code)
    val error = generateSequence { js.events.poll() }.last { it.first == VoskModule.EVENT_ERROR }.second
    assertEquals("VOSK_MODEL_ERROR", error.getString("code"))
    assertEquals(false, isModelReady())
  }

  @Test
  fun initAndStartErrors() {
    assertEquals("VOSK_MODEL_ERROR", js.call { vosk.init("[\"léa\"]", 0.6, it) }.code)
    assertEquals("VOSK_INIT_ERROR", js.call { vosk.start(it) }.code)

    shadowOf(js.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    // Even with no model loaded, the denied permission wins, so init and start check the
    // permission first.
    assertEquals("VOSK_PERMISSION_DENIED", js.call { vosk.init("[\"léa\"]", 0.6, it) }.code)
    assertEquals("VOSK_PERMISSION_DENIED", js.call { vosk.start(it) }.code)
  }

  @Test
  fun listeningFiresTheWakeWordAndSosTokensAtTheThreshold() {
    listen("[\"léa\", \"au secours\", \"[unk]\"]")
    // With threshold 0.6, the wake word at 0.3 is too low and bonjour is not a grammar token. Only
    // the next two phrases fire, giving one wake-word event and one SOS event.
    Recognizer.hear("léa", 0.3)
    Recognizer.hear("bonjour", 0.95)
    Recognizer.hear("léa", 0.9)
    Recognizer.hear("au secours", 0.8)

    assertEquals(VoskModule.EVENT_WAKE_WORD to mapOf("confidence" to 0.9), nextEvent())
    assertEquals(VoskModule.EVENT_SOS to mapOf("token" to "au secours", "confidence" to 0.8), nextEvent())
    assertNull(js.nextEvent(300))

    js.reload()
    // The listener thread is expected to have ended by the time reload returns.
    assertFalse(Thread.getAllStackTraces().keys.any { it.name == "VoskListener" })
  }

  @Test
  fun aListenerThatFailsEmitsVoskError() {
    listen("[\"léa\"]")
    // A grammar that is not JSON is expected to make listening fail, and the failure reaches JS as
    // an event.
    js.call { vosk.setGrammar("pas du json", it) }
    val (name, payload) = nextEvent()
    assertEquals(VoskModule.EVENT_ERROR to "VOSK_RUNTIME_ERROR", name to payload["code"])
  }

  @Test
  fun setGrammarRestartsTheListenerAndStopStartDestroyWork() {
    listen("[\"léa\", \"au secours\"]")
    assertNull(js.call { vosk.setGrammar("[\"léa\", \"à l'aide\"]", it) }.code)
    Recognizer.hear("à l'aide", 0.7)
    assertEquals(VoskModule.EVENT_SOS to mapOf("token" to "à l'aide", "confidence" to 0.7), nextEvent())

    js.call { vosk.stop(it) }
    assertNull(js.call { vosk.start(it) }.code)
    // A confidence of exactly 0.6 still fires, because VoskListener drops only confidences below
    // the threshold.
    Recognizer.hear("léa", 0.6)
    assertEquals(VoskModule.EVENT_WAKE_WORD to mapOf("confidence" to 0.6), nextEvent())

    js.call { vosk.destroy(it) }
    // After destroy, start needs a new init.
    assertEquals("VOSK_INIT_ERROR", js.call { vosk.start(it) }.code)
  }
}
