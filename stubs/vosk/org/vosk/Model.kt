// Stand-in for Vosk's Model: no Vosk model or native recognizer is served here. It only checks that
// the folder looks like a Vosk model, as Vosk fails on a folder that is none.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {
  init {
    if (!File(path, "am").isDirectory || !File(path, "conf").isDirectory) {
      throw IOException("Failed to create a model from $path")
    }
  }

  override fun close() {}
}
