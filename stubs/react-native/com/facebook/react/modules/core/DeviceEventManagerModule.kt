// Stand-in for React Native's device event emitter: the host registers the JS side with
// ReactApplicationContext.setJSModule, and each emit reaches it in the order it was made.
package com.facebook.react.modules.core

class DeviceEventManagerModule private constructor() {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
