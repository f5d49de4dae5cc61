/*
 * Bridges a React Native JS layer to raw 24 kHz mono 16-bit PCM capture and playback on Android,
 * plus a keep-screen-on toggle. startCapture opens an AudioRecord and starts a worker thread that
 * reads 4,800-byte chunks and emits each one as a base64 event. stopCapture clears the flag, joins
 * that worker, releases the recorder, then also tears down playback and restores the saved audio
 * routing. enqueuePlayback decodes base64 PCM into a blocking queue and lazily starts an
 * AudioTrack with a writer thread that drains it, while flushPlayback drops queued and buffered
 * audio. captureLock guards capture state and playbackLock guards playback and routing state; the
 * two AtomicBoolean flags let the worker loops exit without taking either lock.
 */
package com.dordeza.realtime

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * RealtimeAudioModule — Natif Android (Kotlin)
 *
 * Pont JS ⇄ API audio Android bas niveau (AudioRecord / AudioTrack).
 *
 * Méthodes exposées :
 *   startCapture()   → Promise<null>
 *   stopCapture()    → Promise<null>
 *   enqueuePlayback(base64Pcm) → Promise<null>
 *   flushPlayback()  → Promise<null>
 *   setKeepScreenOn(enabled)  → Promise<null>
 *
 * Events émis :
 *   RealtimeAudioFrame { base64: String, durationMs: Double }
 *   — émis ~10×/sec pendant la capture, chaque frame = 100 ms de PCM 24000 Hz mono 16-bit
 *
 * Audio format :
 *   Sample rate  : 24 000 Hz (fixe)
 *   Channels     : 1 (mono)
 *   Bits/sample  : 16 (PCM signed)
 *   Chunk size   : 4 800 octets = 100 ms @ 24 kHz
 */
class RealtimeAudioModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "RealtimeAudioModule"
        private const val TAG = MODULE_NAME

        const val SAMPLE_RATE         = 24_000   // Hz
        const val CHUNK_DURATION_MS   = 100       // ms par chunk
        /**
         * 24,000 × 100 / 1000 = 2,400 samples; the product divides exactly, so integer arithmetic
         * loses nothing.
         */
        const val CHUNK_SAMPLES       = SAMPLE_RATE * CHUNK_DURATION_MS / 1000   // 2 400
        /**
         * Two bytes per 16-bit mono sample gives 2,400 × 2 = 4,800 bytes, the size of the capture
         * read buffer and the lower bound for the recorder buffer.
         */
        const val CHUNK_BYTES         = CHUNK_SAMPLES * 2               // 4 800 (16-bit = 2 oct/échant.)

        const val EVENT_AUDIO_FRAME       = "RealtimeAudioFrame"

        // Codes d'erreur
        const val ERR_PERMISSION     = "REALTIME_AUDIO_PERMISSION_DENIED"
        /**
         * ERR_BUSY is rejected only by startCapture when isCapturing is already set, and
         * ERR_NOT_CAPTURING only by stopCapture when it is clear.
         */
        const val ERR_BUSY           = "REALTIME_AUDIO_BUSY"
        const val ERR_NOT_CAPTURING  = "REALTIME_AUDIO_NOT_CAPTURING"
        const val ERR_START          = "REALTIME_AUDIO_START_ERROR"
        const val ERR_PLAYBACK       = "REALTIME_AUDIO_PLAYBACK_ERROR"
        const val ERR_KEEP_SCREEN_ON = "REALTIME_AUDIO_KEEP_SCREEN_ON_ERROR"
    }

    override fun getName(): String = MODULE_NAME

    // ─── Capture ──────────────────────────────────────────────────────────────

    private var audioRecord: AudioRecord? = null
    /**
     * Set by startCapture, joined and cleared by stopCapture.
     */
    private var captureThread: Thread? = null
    /**
     * Atomic because the capture thread reads it without holding captureLock; clearing it is what
     * ends runCaptureLoop.
     */
    private val isCapturing = AtomicBoolean(false)
    /**
     * Serializes startCapture and stopCapture so two concurrent starts cannot both pass the busy
     * check.
     */
    private val captureLock = Any()

    @ReactMethod
    fun startCapture(promise: Promise) {
        // Checked before taking the lock; a rejection here leaves no state behind.
        if (!hasMicPermission()) {
            promise.reject(ERR_PERMISSION, "Permission RECORD_AUDIO non accordée")
            return
        }
        synchronized(captureLock) {
            if (isCapturing.get()) {
                promise.reject(ERR_BUSY, "Capture déjà en cours")
                return
            }
            try {
                val minBuf = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                // Ensures one full chunk fits: a device minimum below 4,800 is raised to 4,800, a
                // larger one is kept, and a negative error code from getMinBufferSize also yields
                // 4,800.
                val bufferSize = Math.max(minBuf, CHUNK_BYTES)

                // Lint is suppressed because hasMicPermission was checked at the top of this
                // method.
                @Suppress("MissingPermission")
                val recorder = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, // AEC matériel
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
                )

                // A bad configuration can leave the recorder uninitialized without throwing, so
                // the state is checked and native resources are released before rejecting.
                if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                    recorder.release()
                    promise.reject(ERR_START, "AudioRecord init failed (state=${recorder.state})")
                    return
                }

                audioRecord = recorder
                recorder.startRecording()
                // The flag is set before the thread starts; otherwise runCaptureLoop would see
                // false on its first check and exit at once.
                isCapturing.set(true)

                // The thread gets the local recorder, not the audioRecord field, so later changes
                // to the field do not affect a running loop.
                captureThread = Thread({ runCaptureLoop(recorder) }, "RealtimeCaptureThread").also {
                    it.start()
                }

                Log.i(TAG, "startCapture OK — $SAMPLE_RATE Hz mono PCM16, chunk=${CHUNK_BYTES}B")
                promise.resolve(null)
            } catch (e: Exception) {
                Log.e(TAG, "startCapture failed", e)
                isCapturing.set(false)
                promise.reject(ERR_START, e.message ?: "startCapture failed", e)
            }
        }
    }

    @ReactMethod
    fun stopCapture(promise: Promise) {
        synchronized(captureLock) {
            if (!isCapturing.get()) {
                promise.reject(ERR_NOT_CAPTURING, "Aucune capture en cours")
                return
            }
            // Clearing the flag makes runCaptureLoop exit after its current read; stop errors are
            // swallowed so teardown always continues.
            isCapturing.set(false)
            try {
                audioRecord?.stop()
            } catch (_: Exception) {}
        }

        // Attendre la fin propre du thread
        captureThread?.join(1000)
        // join waits at most 1 s before the reference is dropped.
        captureThread = null

        // Release follows the join, so the recorder is normally freed only after the loop has
        // returned.
        synchronized(captureLock) {
            try { audioRecord?.release() } catch (_: Exception) {}
            audioRecord = null
        }

        // Fermer aussi le playback
        synchronized(playbackLock) {
            // Clearing isPlaying ends runPlaybackLoop within one 100 ms poll, and the cleared
            // queue means the next enqueuePlayback builds a fresh track.
            isPlaying.set(false)
            try { audioTrack?.stop() } catch (_: Exception) {}
            try { audioTrack?.release() } catch (_: Exception) {}
            audioTrack = null
            playbackQueue.clear()
        }
        // The old writer may still be in its poll; joining it keeps it from taking the chunks of
        // an enqueuePlayback that follows at once.
        playbackThread?.join(1000)
        playbackThread = null

        // Restaurer audio mode système
        if (audioModeApplied) {
            // Runs only if ensurePlaybackRunning applied routing; the flag is reset afterwards so
            // a later stop does not restore again.
            try {
                val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.setMode(savedAudioMode)
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = savedSpeakerphone
                Log.i(TAG, "Audio routing → restauré (mode=$savedAudioMode speaker=$savedSpeakerphone)")
            } catch (e: Exception) {
                Log.w(TAG, "audio mode restore failed", e)
            }
            audioModeApplied = false
        }

        Log.i(TAG, "stopCapture OK")
        promise.resolve(null)
    }

    /**
     * Boucle de capture : lit les chunks depuis AudioRecord et émet les events JS.
     */
    private fun runCaptureLoop(recorder: AudioRecord) {
        // One buffer is reused for every read; encodeToString copies out only the first `read`
        // bytes into a new String.
        val buffer = ByteArray(CHUNK_BYTES)
        while (isCapturing.get()) {
            val read = recorder.read(buffer, 0, CHUNK_BYTES)
            // Zero or negative results are skipped and the read is retried while the flag stays
            // set.
            if (read <= 0) continue

            val b64 = Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP)
            val payload = Arguments.createMap().apply {
                putString("base64", b64)
                // Always the nominal 100 ms; it is not derived from `read`.
                putDouble("durationMs", CHUNK_DURATION_MS.toDouble())
            }
            emit(EVENT_AUDIO_FRAME, payload)
        }
    }

    // ─── Playback ─────────────────────────────────────────────────────────────

    private var audioTrack: AudioTrack? = null
    private var playbackThread: Thread? = null
    private val isPlaying = AtomicBoolean(false)
    /**
     * Unbounded, so put never blocks; chunks play in arrival order.
     */
    private val playbackQueue: LinkedBlockingQueue<ByteArray> = LinkedBlockingQueue()
    private val playbackLock = Any()

    // Sauvegarde du mode audio précédent (pour restoration)
    private var savedAudioMode: Int = 0
    private var savedSpeakerphone: Boolean = false
    /**
     * Becomes true only after every routing call succeeds, and gates the restore in stopCapture.
     */
    private var audioModeApplied: Boolean = false

    @ReactMethod
    fun enqueuePlayback(base64: String, promise: Promise) {
        try {
            // Invalid base64 throws here, so nothing is queued, no track is started, and the
            // promise is rejected with ERR_PLAYBACK.
            val bytes = Base64.decode(base64, Base64.NO_WRAP)
            // Started before the put, so the first chunk creates the track and writer thread that
            // will drain it.
            ensurePlaybackRunning()
            playbackQueue.put(bytes)
            promise.resolve(null)
        } catch (e: Exception) {
            Log.e(TAG, "enqueuePlayback failed", e)
            promise.reject(ERR_PLAYBACK, e.message ?: "enqueuePlayback failed", e)
        }
    }

    @ReactMethod
    fun flushPlayback(promise: Promise) {
        try {
            // Cleared outside the lock; LinkedBlockingQueue handles concurrent access itself.
            playbackQueue.clear()
            // On vide la file, puis pause/flush/reprise de l'AudioTrack
            synchronized(playbackLock) {
                // In streaming mode flush only discards unplayed data while the track is paused or
                // stopped, hence pause, flush, then play so later chunks still sound.
                try { audioTrack?.pause() } catch (_: Exception) {}
                try { audioTrack?.flush() } catch (_: Exception) {}
                try { audioTrack?.play() } catch (_: Exception) {}
            }
            Log.i(TAG, "flushPlayback OK")
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject(ERR_PLAYBACK, e.message ?: "flushPlayback failed", e)
        }
    }

    private fun ensurePlaybackRunning() {
        synchronized(playbackLock) {
            // Early return makes repeated calls cheap; routing is saved and the track built only
            // on the first call after a stop.
            if (isPlaying.get() && audioTrack != null) return

            // Routage audio : forcer haut-parleur
            try {
                val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The current mode and speaker state are saved before being overwritten so
                // stopCapture can put them back.
                savedAudioMode = am.mode
                @Suppress("DEPRECATION")
                savedSpeakerphone = am.isSpeakerphoneOn
                am.setMode(AudioManager.MODE_IN_COMMUNICATION)
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = true
                // Left unchanged if any routing call above throws, so a partial setup is never
                // restored.
                audioModeApplied = true
                Log.i(TAG, "Audio routing → speakerphone (saved mode=$savedAudioMode speaker=$savedSpeakerphone)")
            } catch (e: Exception) {
                Log.w(TAG, "speakerphone setup failed", e)
            }

            val outMinBuf = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )

            val audioAttr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            val audioFmt = AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()

            val track = AudioTrack(
                audioAttr, audioFmt,
                outMinBuf * 4,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )
            track.play()
            audioTrack = track
            // The flag is set before the writer thread starts, so runPlaybackLoop sees true on its
            // first check.
            isPlaying.set(true)

            playbackThread = Thread({ runPlaybackLoop(track) }, "RealtimePlaybackThread").also {
                it.start()
            }

            Log.i(TAG, "Playback track started — $SAMPLE_RATE Hz mono PCM16")
        }
    }

    private fun runPlaybackLoop(track: AudioTrack) {
        while (isPlaying.get()) {
            // The 100 ms timeout lets the loop recheck isPlaying even when the queue stays empty.
            val chunk = playbackQueue.poll(100, TimeUnit.MILLISECONDS) ?: continue
            try {
                // The byte-array write blocks until the chunk is accepted, which paces this thread
                // to the playback rate.
                track.write(chunk, 0, chunk.size)
            } catch (e: Exception) {
                Log.w(TAG, "AudioTrack write error", e)
            }
        }
    }

    // ─── KeepScreenOn ─────────────────────────────────────────────────────────

    @ReactMethod
    fun setKeepScreenOn(enabled: Boolean, promise: Promise) {
        try {
            // currentActivity is null when no Activity is in the foreground, and the promise is
            // rejected without touching any window.
            val activity = currentActivity ?: run {
                promise.reject(ERR_KEEP_SCREEN_ON, "Aucune Activity active (app en background)")
                return
            }
            // Window flags must change on the UI thread; the promise resolves before this block
            // runs, so errors inside it are only logged.
            activity.runOnUiThread {
                try {
                    val window = activity.window
                    if (enabled) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        Log.i(TAG, "FLAG_KEEP_SCREEN_ON activé")
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        Log.i(TAG, "FLAG_KEEP_SCREEN_ON désactivé")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "setKeepScreenOn échec", e)
                }
            }
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject(ERR_KEEP_SCREEN_ON, e.message ?: "setKeepScreenOn failed", e)
        }
    }

    /**
     * React Native calls this when the JS bundle reloads; a capture still running is stopped, with
     * its playback and routing, as stopCapture does (its rejection when none runs is dropped).
     */
    override fun invalidate() {
        stopCapture(PromiseImpl(null, null))
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            reactApplicationContext,
            android.Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Called from the capture thread; each frame goes out through the device event emitter under
     * the given name.
     */
    private fun emit(eventName: String, payload: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, payload)
    }

    // Requis pour NativeEventEmitter
    @ReactMethod fun addListener(eventName: String) {}
    /**
     * Both are no-ops; emit sends frames whether or not any listener is registered.
     */
    @ReactMethod fun removeListeners(count: Int) {}
}
