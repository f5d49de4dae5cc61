package com.dordeza.audio

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File

/**
 * Native Android module for capturing microphone commands.
 *
 * Uses [MediaRecorder] with AAC/M4A output, 16 kHz mono.
 *
 * Events emitted:
 * - AudioCaptureFinished { path, durationMs, sizeBytes }
 * - AudioCaptureError    { code, message }
 */
class AudioCaptureModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val MODULE_NAME = "AudioCaptureModule"
    const val EVENT_FINISHED = "AudioCaptureFinished"
    const val EVENT_ERROR = "AudioCaptureError"

    private const val TAG = "AudioCaptureModule"

    const val ERR_PERMISSION = "AUDIO_PERMISSION_DENIED"
    const val ERR_BUSY = "AUDIO_RECORDER_BUSY"
    const val ERR_START = "AUDIO_START_ERROR"
    const val ERR_STOP = "AUDIO_STOP_ERROR"
    const val ERR_NOT_RECORDING = "AUDIO_NOT_RECORDING"
  }

  override fun getName(): String = MODULE_NAME

  private val lock = Any()
  private val mainHandler = Handler(Looper.getMainLooper())

  // All access to these is serialised by [lock]
  private var recorder: MediaRecorder? = null
  private var currentFile: File? = null
  private var startTimestampMs: Long = 0L
  private var autoStopRunnable: Runnable? = null

  /**
   * startRecording(maxDurationMs) — starts a new capture.
   * Returns Promise({ path }).
   */
  @ReactMethod
  fun startRecording(maxDurationMs: Int, promise: Promise) {
    // Permission is checked on the calling thread before anything is posted, so a denied call
    // rejects without touching recorder state.
    if (!hasMicPermission()) {
      promise.reject(ERR_PERMISSION, "Permission RECORD_AUDIO non accordée")
      return
    }

    // Start, stop, cancel and the auto-stop timer all run on the main looper under [lock], so they
    // execute one at a time in posting order.
    mainHandler.post {
      synchronized(lock) {
        // Only one capture at a time: a second start rejects and leaves the running recorder
        // untouched.
        if (recorder != null) {
          promise.reject(ERR_BUSY, "Enregistrement déjà en cours")
          return@post
        }

        try {
          val cacheDir = reactApplicationContext.cacheDir
          // The millisecond timestamp gives each capture its own name in the cache directory, and
          // a leftover file of that name is removed first.
          val outFile = File(cacheDir, "torren-cmd-${System.currentTimeMillis()}.m4a")
          if (outFile.exists()) outFile.delete()

          // From API 31 the context-taking constructor is used because the no-argument one is
          // deprecated there.
          @Suppress("DEPRECATION")
          val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(reactApplicationContext)
          } else {
            MediaRecorder()
          }
          // State is stored before the recorder is set up, so a failure below reaches
          // cleanupRecorder, which releases it and deletes the file. The lock keeps other calls out
          // until start() has succeeded or the state is reset.
          recorder = mr
          currentFile = outFile
          // MediaRecorder needs this order: source, output format, encoder and its parameters,
          // output file, then prepare and start. Reordering throws IllegalStateException.
          mr.setAudioSource(MediaRecorder.AudioSource.MIC)
          mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
          mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
          mr.setAudioChannels(1)
          // 16 kHz mono AAC at 32 kbit/s means a 10 s command is about 320,000 bits, or 40 KB.
          mr.setAudioSamplingRate(16_000)
          mr.setAudioEncodingBitRate(32_000)
          mr.setOutputFile(outFile.absolutePath)
          // Zero or a negative value means no limit, so neither the recorder cap nor the timer is
          // set.
          if (maxDurationMs > 0) mr.setMaxDuration(maxDurationMs)
          mr.prepare()
          mr.start()

          startTimestampMs = System.currentTimeMillis()

          if (maxDurationMs > 0) {
            // The timer re-checks recorder under the lock because stop or cancel may already have
            // run. Its result reaches JS only through the emitted event.
            val r = Runnable {
              synchronized(lock) {
                if (recorder != null) {
                  finishRecording(success = true)
                }
              }
            }
            autoStopRunnable = r
            mainHandler.postDelayed(r, maxDurationMs.toLong())
          }

          val out = Arguments.createMap().apply { putString("path", outFile.absolutePath) }
          promise.resolve(out)
        } catch (e: Exception) {
          Log.w(TAG, "startRecording failed", e)
          // Resets any state stored before the failure so the next start is not rejected as busy.
          cleanupRecorder()
          promise.reject(ERR_START, e.message ?: "startRecording failed", e)
        }
      }
    }
  }

  /**
   * stopRecording() — finalises the file and returns metadata.
   * Returns Promise({ path, durationMs, sizeBytes }).
   */
  @ReactMethod
  fun stopRecording(promise: Promise) {
    mainHandler.post {
      synchronized(lock) {
        if (recorder == null) {
          promise.reject(ERR_NOT_RECORDING, "Aucun enregistrement en cours")
          return@post
        }

        try {
          // The promise resolves with the metadata even when there is no file and an
          // AudioCaptureError event is emitted instead.
          val result = finishRecording(success = true)
          promise.resolve(result)
        } catch (e: Exception) {
          promise.reject(ERR_STOP, e.message ?: "stopRecording failed", e)
        }
      }
    }
  }

  /**
   * cancelRecording() — stops and deletes the in-progress file.
   */
  @ReactMethod
  fun cancelRecording(promise: Promise) {
    mainHandler.post {
      synchronized(lock) {
        try {
          // The pending auto-stop is removed first so it cannot later finish a new capture.
          autoStopRunnable?.let { mainHandler.removeCallbacks(it) }
          autoStopRunnable = null
          recorder?.let {
            // Each call is guarded separately so a failing stop() still reaches release(). stop()
            // throws when no audio data was captured.
            try { it.stop() } catch (_: Exception) {}
            try { it.release() } catch (_: Exception) {}
          }
          recorder = null
          currentFile?.delete()
          currentFile = null
          promise.resolve(null)
        } catch (e: Exception) {
          promise.reject(ERR_STOP, e.message ?: "cancelRecording failed", e)
        }
      }
    }
  }

  /** React Native calls this when the JS bundle reloads; a capture still running is cancelled. */
  override fun invalidate() {
    cancelRecording(PromiseImpl(null, null))
  }

  // ---------- RN event emitter shims ----------
  /**
   * addListener and removeListeners are no-ops that exist only so the JS event emitter can
   * subscribe to these events.
   */
  @ReactMethod
  fun addListener(eventName: String) { /* no-op */ }

  @ReactMethod
  fun removeListeners(count: Int) { /* no-op */ }

  // ---------- internals ----------
  private fun finishRecording(success: Boolean): WritableMap {
    autoStopRunnable?.let { mainHandler.removeCallbacks(it) }
    autoStopRunnable = null

    val r = recorder
    val file = currentFile
    // Duration is wall-clock time since start succeeded, or 0 without a start time. For example,
    // starting at 1000 and finishing at 4500 gives 3500 ms.
    val durationMs = if (startTimestampMs > 0) (System.currentTimeMillis() - startTimestampMs) else 0L

    // stop() throws when no valid audio was captured; that file is unusable, so it is deleted and
    // the error event below goes out instead of finished.
    try { r?.stop() } catch (_: Exception) { file?.delete() }
    try { r?.release() } catch (_: Exception) {}
    recorder = null

    // Size is read after stop and release, once the container is finalised. A missing file reports
    // 0.
    val size = if (file != null && file.exists()) file.length() else 0L

    val result = Arguments.createMap().apply {
      // The path is empty when there is no file. Numbers are sent as doubles because the map has
      // no long type.
      putString("path", file?.absolutePath ?: "")
      putDouble("durationMs", durationMs.toDouble())
      putDouble("sizeBytes", size.toDouble())
    }

    // Each finish emits exactly one event: finished when the file exists, error otherwise.
    if (success && file != null && file.exists()) {
      emit(EVENT_FINISHED, result)
    } else {
      val err = Arguments.createMap().apply {
        putString("code", ERR_STOP)
        putString("message", "Recording produced no file")
      }
      emit(EVENT_ERROR, err)
    }

    currentFile = null
    startTimestampMs = 0L
    return result
  }

  private fun cleanupRecorder() {
    // Unlike finishRecording, this skips stop(), emits no event and deletes the file.
    try { recorder?.release() } catch (_: Exception) {}
    recorder = null
    currentFile?.delete()
    currentFile = null
    startTimestampMs = 0L
  }

  private fun hasMicPermission(): Boolean {
    return ContextCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
  }

  private fun emit(eventName: String, payload: WritableMap) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, payload)
  }
}
