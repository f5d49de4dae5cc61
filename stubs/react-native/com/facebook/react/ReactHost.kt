// Stand-in for React Native's host classes: packages hand native modules to the host, the
// application names its packages, and the activity would show the JS app's main component (no JS
// runtime runs here, so it shows nothing).
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost(protected val application: Application) {
  abstract fun getPackages(): List<ReactPackage>
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

abstract class ReactActivity : Activity() {
  protected open fun getMainComponentName(): String? = null
}
