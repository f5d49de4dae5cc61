/*
 * Supplies the app's native modules to React Native; MainApplication's host returns this package
 * from getPackages.
 */
package com.dordeza

import com.dordeza.audio.AudioCaptureModule
import com.dordeza.foreground.ForegroundServiceBridge
import com.dordeza.realtime.RealtimeAudioModule
import com.dordeza.vosk.VoskModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Enregistre les modules natifs de l'app auprès de React Native. */
class TorrenPackage : ReactPackage {

  /**
   * Each call builds a new instance of every module, all bound to the given context. AppTest
   * expects the modules' names in this list order.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      AudioCaptureModule(reactContext),
      RealtimeAudioModule(reactContext),
      ForegroundServiceBridge(reactContext),
      VoskModule(reactContext),
    )
}
