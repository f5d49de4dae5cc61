// Stand-in for React Native's bridge context (the real one needs the JS runtime and its JNI, which run
// only on a device): the app's context, the activity in front, and the JS modules the host hands in.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.ConcurrentHashMap

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  /** The activity in front, or null; the host sets it as its activity resumes and pauses. */
  @Volatile var currentActivity: Activity? = null

  private val jsModules = ConcurrentHashMap<Class<*>, Any>()

  /** Host side: [module] is the JS side that calls through [getJSModule] reach. */
  fun <T : Any> setJSModule(type: Class<T>, module: T) {
    jsModules[type] = module
  }

  fun <T : Any> getJSModule(type: Class<T>): T =
    type.cast(jsModules[type] ?: throw IllegalStateException("No JS module ${type.name} registered"))
}
