package com.dordeza.vosk

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Écoute micro (AudioRecord 16 kHz mono PCM 16-bit) → Vosk, jusqu'à [stopGracefully].
 *
 * Lecture de la grammaire (liste JSON de tokens) :
 * - le premier token est le mot d'éveil → onWakeWord(confidence) ;
 * - tout autre token est un token SOS → onSos(token, confidence) ;
 * - "[unk]" ne déclenche jamais rien.
 * Un token de plusieurs mots correspond quand ses mots se suivent dans un résultat final ; sa
 * confiance est la plus basse des leurs. Il ne déclenche que si elle atteint [threshold].
 * Un échec (micro non initialisé, erreur du recognizer) appelle onError(ERR_RUNTIME, message) et
 * termine le thread.
 */
class VoskListener(
    private val model: Model,
    private val grammarJson: String,
    private val threshold: Double,
    private val onWakeWord: (Double) -> Unit,
    private val onSos: (String, Double) -> Unit,
    private val onError: (String, String) -> Unit,
) : Thread("VoskListener") {

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val UNKNOWN = "[unk]"
    }

    @Volatile private var running = true

    fun stopGracefully() {
        running = false
    }

    override fun run() {
        var recorder: AudioRecord? = null
        var recognizer: Recognizer? = null
        try {
            val tokens = JSONArray(grammarJson).let { a -> (0 until a.length()).map { a.getString(it) } }
            val bufferSize = maxOf(
                AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                SAMPLE_RATE / 5, // 100 ms de PCM 16-bit
            )
            @Suppress("MissingPermission")
            val r = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            )
            recorder = r
            if (r.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("AudioRecord init failed (state=${r.state})")
            }
            val rec = Recognizer(model, SAMPLE_RATE.toFloat(), grammarJson).apply { setWords(true) }
            recognizer = rec
            r.startRecording()
            val buffer = ByteArray(bufferSize)
            while (running) {
                val read = r.read(buffer, 0, buffer.size)
                if (read > 0 && rec.acceptWaveForm(buffer, read)) handleResult(tokens, rec.getResult())
            }
        } catch (e: Exception) {
            onError(VoskModule.ERR_RUNTIME, e.message ?: "VoskListener failed")
        } finally {
            try { recorder?.stop() } catch (_: Exception) {}
            try { recorder?.release() } catch (_: Exception) {}
            try { recognizer?.close() } catch (_: Exception) {}
        }
    }

    private fun handleResult(tokens: List<String>, resultJson: String) {
        val result = JSONObject(resultJson).optJSONArray("result") ?: return
        val words = (0 until result.length()).map { result.getJSONObject(it) }
        tokens.forEachIndexed { index, token ->
            if (token == UNKNOWN) return@forEachIndexed
            val parts = token.split(' ')
            val confidence = (0..words.size - parts.size)
                .firstOrNull { start -> parts.indices.all { words[start + it].getString("word") == parts[it] } }
                ?.let { start -> parts.indices.minOf { words[start + it].getDouble("conf") } }
                ?: return@forEachIndexed
            if (confidence < threshold) return@forEachIndexed
            if (index == 0) onWakeWord(confidence) else onSos(token, confidence)
        }
    }
}
