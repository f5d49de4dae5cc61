/*
 * Exposes an offline Vosk recognizer to React Native: JS checks for or downloads the model into
 * app storage, calls init to load it and store the grammar and threshold, then starts and stops a
 * VoskListener thread. The listener's wake-word, SOS and error callbacks are turned into device
 * events. Model, listener, grammar and threshold are written under one lock, so init, setGrammar,
 * start, stop and destroy run one at a time. The expected order is downloadModel, then init, then
 * start; start rejects while no model is loaded, and after destroy closes the model, init must run
 * again.
 */
package com.dordeza.vosk

import android.Manifest
import android.content.pm.PackageManager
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
import org.vosk.Model

/**
 * Natif : micro → Vosk (reconnaissance hors-ligne) → événements RN.
 * Grammaire Vosk : liste JSON de tokens (par défaut {@code ["[unk]"]}).
 */
class VoskModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The event names must match what the JS side subscribes to, and the error codes serve both as
     * promise rejection codes and as the code field of VoskError payloads.
     */
    companion object {
        const val MODULE_NAME = "VoskModule"
        const val EVENT_WAKE_WORD = "VoskWakeWord"
        const val EVENT_SOS = "VoskSos"
        const val EVENT_ERROR = "VoskError"
        const val EVENT_MODEL_PROGRESS = "VoskModelProgress"
        const val ERR_INIT = "VOSK_INIT_ERROR"
        const val ERR_RUNTIME = "VOSK_RUNTIME_ERROR"
        const val ERR_PERMISSION = "VOSK_PERMISSION_DENIED"
        const val ERR_MODEL = "VOSK_MODEL_ERROR"
    }

    /**
     * Monitor for model, listener, grammarJson and threshold; startListenerLocked relies on its
     * caller already holding it.
     */
    private val lock = Any()
    private var model: Model? = null
    private var listener: VoskListener? = null
    /**
     * Read only when a listener is built, so a new value reaches a running listener only through
     * the restart in setGrammar.
     */
    private var grammarJson: String = "[\"[unk]\"]"
    /**
     * Passed unchanged to each new VoskListener; init overwrites it.
     */
    private var threshold: Double = 0.6

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun isModelReady(promise: Promise) {
        try {
            val dir = modelDir()
            // Readiness needs the directory plus its am and conf entries, while init only checks
            // that the directory exists.
            val ok = dir.exists() &&
                File(dir, "am").exists() &&
                File(dir, "conf").exists()
            promise.resolve(ok)
        } catch (e: Exception) {
            promise.reject(ERR_MODEL, e.message ?: "isModelReady error", e)
        }
    }

    @ReactMethod
    fun downloadModel(url: String, expectedSha256: String, promise: Promise) {
        // Téléchargement → thread dédié
        Thread({
            try {
                ModelDownloader.download(
                    reactApplicationContext,
                    url,
                    expectedSha256,
                    modelDir()
                ) { bytes, total ->
                    val payload = Arguments.createMap().apply {
                        // WritableMap has no long setter, so byte counts go as doubles; a total of
                        // 52428800 bytes stays exact, far below the 2^53 limit of a double.
                        putDouble("bytes", bytes.toDouble())
                        putDouble("total", total.toDouble())
                    }
                    emit(EVENT_MODEL_PROGRESS, payload)
                }
                promise.resolve(null)
            } catch (e: Exception) {
                // A failure is reported twice, as a VoskError event for any subscriber and as the
                // rejection for this caller.
                emitError(ERR_MODEL, e.message ?: "downloadModel failed")
                promise.reject(ERR_MODEL, e.message ?: "downloadModel failed", e)
            }
        }, "VoskModelDownloader").start()
    }

    @ReactMethod
    fun init(grammarJson: String, threshold: Double, promise: Promise) {
        // The permission check runs on the calling thread, so a denial rejects before any thread
        // is started.
        if (!hasMicPermission()) {
            promise.reject(ERR_PERMISSION, "Permission RECORD_AUDIO non accordée")
            return
        }
        Thread({
            synchronized(lock) {
                try {
                    // The model is loaded only once; a repeated init with a model already in place
                    // just replaces the grammar and threshold, which take effect at the next
                    // listener start.
                    if (model == null) {
                        val dir = modelDir()
                        if (!dir.exists()) {
                            promise.reject(
                                ERR_MODEL,
                                "Modèle Vosk absent — appeler downloadModel d'abord"
                            )
                            // Leaves the thread lambda; synchronized is inline, so the lock is
                            // released on this return.
                            return@Thread
                        }
                        // Loading happens under the lock, so start, stop and setGrammar calls made
                        // meanwhile block until it ends.
                        model = Model(dir.absolutePath)
                    }
                    this.grammarJson = grammarJson
                    this.threshold = threshold
                    promise.resolve(null)
                } catch (e: Exception) {
                    promise.reject(ERR_INIT, e.message ?: "init failed", e)
                }
            }
        }, "VoskInit").start()
    }

    @ReactMethod
    fun setGrammar(grammarJson: String, promise: Promise) {
        synchronized(lock) {
            this.grammarJson = grammarJson
            val l = listener
            // With no live listener, the grammar is only stored for the next start.
            if (l != null && l.isAlive) {
                l.stopGracefully()
                // Waits at most 500 ms for the old listener to end, then starts a replacement with
                // the new grammar; an interruption is ignored.
                try { l.join(500) } catch (_: InterruptedException) {}
                startListenerLocked(promise)
            } else {
                promise.resolve(null)
            }
        }
    }

    @ReactMethod
    fun start(promise: Promise) {
        if (!hasMicPermission()) {
            promise.reject(ERR_PERMISSION, "Permission RECORD_AUDIO non accordée")
            return
        }
        synchronized(lock) {
            if (model == null) {
                promise.reject(ERR_INIT, "VoskModule non initialisé — appeler init d'abord")
                return
            }
            val l = listener
            if (l != null && l.isAlive) {
                promise.resolve(null) // déjà actif → idempotent
                return
            }
            startListenerLocked(promise)
        }
    }

    /**
     * Replaces the listener field with a freshly started thread; its three callbacks map a
     * confidence to VoskWakeWord, a token and confidence to VoskSos, and a code and message to
     * VoskError.
     */
    private fun startListenerLocked(promise: Promise) {
        try {
            val m = model ?: throw IllegalStateException("model null")
            listener = VoskListener(
                m,
                grammarJson,
                threshold,
                { confidence ->
                    val payload = Arguments.createMap().apply {
                        putDouble("confidence", confidence)
                    }
                    emit(EVENT_WAKE_WORD, payload)
                },
                { token, confidence ->
                    val payload = Arguments.createMap().apply {
                        putString("token", token)
                        putDouble("confidence", confidence)
                    }
                    emit(EVENT_SOS, payload)
                },
                { code, message ->
                    emitError(code, message)
                },
            ).apply { start() }
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject(ERR_RUNTIME, e.message ?: "start failed", e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        synchronized(lock) {
            val l = listener
            if (l == null) {
                promise.resolve(null)
                return
            }
            try {
                l.stopGracefully()
                // Waits up to 800 ms; any error while stopping is swallowed and the field is
                // cleared regardless, so stop always resolves.
                try { l.join(800) } catch (_: InterruptedException) {}
            } catch (_: Exception) {}
            listener = null
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun destroy(promise: Promise) {
        synchronized(lock) {
            try {
                listener?.stopGracefully()
                try { listener?.join(800) } catch (_: InterruptedException) {}
                listener = null
                // Once the model is closed and cleared, start rejects until init loads it again.
                model?.close()
                model = null
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject(ERR_RUNTIME, e.message ?: "destroy failed", e)
            }
        }
    }

    /** React Native calls this when the JS bundle reloads; the listener and the model go as in destroy. */
    override fun invalidate() {
        // Null resolve and reject callbacks, since no JS caller waits on this promise.
        destroy(PromiseImpl(null, null))
    }

    // Abonnements côté JS — no-op ici
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    /**
     * One fixed folder in app-internal storage, used by isModelReady, downloadModel and init
     * alike.
     */
    private fun modelDir(): File =
        File(reactApplicationContext.filesDir, "vosk-model-fr")

    private fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            reactApplicationContext,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

    private fun emit(eventName: String, payload: WritableMap) {
        // Goes through RCTDeviceEventEmitter, so JS receives the event under eventName with the
        // map as its body.
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, payload)
    }

    private fun emitError(code: String, message: String) {
        // Every error event carries the same two fields, code and message.
        val payload = Arguments.createMap().apply {
            putString("code", code)
            putString("message", message)
        }
        emit(EVENT_ERROR, payload)
    }
}
