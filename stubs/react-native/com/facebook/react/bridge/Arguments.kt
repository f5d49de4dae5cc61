// Stand-in for React Native's Arguments and WritableMap: the real map is native (WritableNativeMap,
// loaded through JNI), so this one keeps its entries in a plain map that the host reads back.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()
}

class WritableMap {
  private val entries = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) { entries[key] = value }
  fun putDouble(key: String, value: Double) { entries[key] = value }

  fun getString(key: String): String? = entries[key] as String?
  fun getDouble(key: String): Double = entries[key] as Double
  fun toHashMap(): HashMap<String, Any?> = HashMap(entries)

  override fun toString(): String = entries.toString()
}
