// Stand-in for React Native's PromiseImpl: a Promise that hands its outcome to the JS callbacks it
// was given; a null callback drops that outcome.
package com.facebook.react.bridge

fun interface Callback {
  fun invoke(vararg args: Any?)
}

class PromiseImpl(private val resolve: Callback?, private val reject: Callback?) : Promise {
  override fun resolve(value: Any?) {
    resolve?.invoke(value)
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    reject?.invoke(code, message)
  }
}
