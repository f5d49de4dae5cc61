// Stand-in for React Native's native module base types: the host creates modules through a
// ReactPackage and calls their @ReactMethod functions as the JS side would.
package com.facebook.react.bridge

import android.app.Activity

interface NativeModule {
  fun getName(): String

  /** The host calls this when the JS bundle reloads or the context is destroyed. */
  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
  NativeModule {
  val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
