/*
 * Restarts the foreground service after the device boots, including the locked boot phase before
 * first unlock; any other broadcast action is ignored.
 */
package com.dordeza.foreground

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Relance le [TorrenForegroundService] au boot du device.
 */
class BootReceiver : BroadcastReceiver() {
  companion object {
    private const val TAG = "TorrenBootReceiver"
  }

  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
        Log.d(TAG, "Boot completed — restarting Torren foreground service")
        try {
          TorrenForegroundService.start(context)
        } catch (e: Exception) {
          Log.w(TAG, "Failed to restart service after boot", e)
        }
      }
      else -> {}
    }
  }
}
