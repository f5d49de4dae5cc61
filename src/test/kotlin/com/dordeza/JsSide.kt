package com.dordeza

import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as React Native plays it on a device: a bridge context around the app, the JS
 * side that receives the modules' events, and the modules as MainApplication's packages hand them.
 */
class JsSide {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val context = ReactApplicationContext(app)
  val events = LinkedBlockingQueue<Pair<String, WritableMap>>()
  val modules: List<NativeModule>

  init {
    context.setJSModule(RCTDeviceEventEmitter::class.java, RCTDeviceEventEmitter { name, data -> events.put(name to data as WritableMap) })
    modules = app.reactNativeHost.getPackages().flatMap { it.createNativeModules(context) }
  }

  inline fun <reified T> module(): T = modules.filterIsInstance<T>().single()

  /** Calls a @ReactMethod as JS does and waits for its promise, running the main looper meanwhile. */
  fun call(method: (Promise) -> Unit): Settled = Settled().also { method(it); it.await() }

  /** Invalidates the modules as React Native does when the JS bundle reloads, then runs the main looper. */
  fun reload() {
    modules.forEach { it.invalidate() }
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The next event, running the main looper while it waits; null after [timeoutMs]. */
  fun nextEvent(timeoutMs: Long = 5_000): Pair<String, WritableMap>? {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      events.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
    }
    return null
  }

  class Settled : Promise {
    private val done = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) {
      this.value = value
      done.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
      this.code = code
      this.message = message
      done.countDown()
    }

    fun await() {
      val end = System.currentTimeMillis() + 5_000
      while (!done.await(10, TimeUnit.MILLISECONDS)) {
        check(System.currentTimeMillis() < end) { "promise not settled" }
        shadowOf(Looper.getMainLooper()).idle()
      }
    }

    override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
  }
}
