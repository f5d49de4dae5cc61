/*
 * Lets JavaScript start and stop the foreground service and ask whether it is running, each
 * answering through a promise. start and stop hand the request to the service's companion helpers
 * and resolve true once the request has been passed to the system, not once the service is
 * actually up or down. Any exception becomes a rejection with this module's error code.
 */
package com.dordeza.foreground

import android.app.ActivityManager
import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Pont RN ↔ [TorrenForegroundService].
 *
 * Méthodes exposées dans le module `ForegroundServiceBridge` :
 * - start() : démarre le service en foreground.
 * - stop()  : arrête le service.
 * - isRunning() : indique si le service tourne.
 */
class ForegroundServiceBridge(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val MODULE_NAME = "ForegroundServiceBridge"
    const val ERR_START = "FG_SERVICE_START_ERROR"
    const val ERR_STOP = "FG_SERVICE_STOP_ERROR"
  }

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun start(promise: Promise) {
    try {
      TorrenForegroundService.start(reactApplicationContext)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(ERR_START, e.message ?: "Échec démarrage foreground service", e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      TorrenForegroundService.stop(reactApplicationContext)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(ERR_STOP, e.message ?: "Échec arrêt foreground service", e)
    }
  }

  @ReactMethod
  fun isRunning(promise: Promise) {
    try {
      val am = reactApplicationContext
        .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      @Suppress("DEPRECATION")
      val running = am.getRunningServices(50).any {
        it.service.className == TorrenForegroundService::class.java.name
      }
      promise.resolve(running)
    } catch (e: Exception) {
      // Si l'état ne peut pas être lu, on répond false.
      promise.resolve(false)
    }
  }

  /**
   * These empty methods let JS build an event emitter on this module; this module emits no events.
   */
  @ReactMethod
  fun addListener(eventName: String) { /* no-op */ }

  @ReactMethod
  fun removeListeners(count: Int) { /* no-op */ }
}
