// Stand-in for Vosk's Recognizer: nothing listens to the audio. What it "hears" is what the host
// queues with [Recognizer.hear]; once audio has been accepted it returns the next utterance as
// Vosk's result JSON, with words outside the grammar as "[unk]".
package org.vosk

import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.json.JSONObject

class Recognizer(model: Model, sampleRate: Float, grammar: String) : AutoCloseable {
  companion object {
    private val utterances = LinkedBlockingQueue<Pair<String, Double>>()

    /** Host side: the next utterance (a word or phrase) and the confidence of each of its words. */
    @JvmStatic fun hear(phrase: String, confidence: Double) {
      utterances.put(phrase to confidence)
    }
  }

  private val vocabulary: Set<String> = JSONArray(grammar).let { tokens ->
    (0 until tokens.length()).flatMap { tokens.getString(it).split(' ') }.toSet()
  }
  private var words = false
  private var heard: Pair<String, Double>? = null

  fun setWords(words: Boolean) {
    this.words = words
  }

  fun acceptWaveForm(data: ByteArray, len: Int): Boolean {
    heard = utterances.poll()
    return heard != null
  }

  fun getResult(): String {
    val (phrase, confidence) = heard ?: ("" to 0.0)
    val recognized = phrase.split(' ').filter { it.isNotEmpty() }
      .map { if (it in vocabulary) it else "[unk]" }
    val result = JSONObject().put("text", recognized.joinToString(" "))
    if (words) {
      result.put("result", JSONArray(recognized.map { JSONObject().put("word", it).put("conf", confidence) }))
    }
    return result.toString()
  }

  override fun close() {}
}
