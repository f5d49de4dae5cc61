/*
 * Runs a foreground service that keeps an ongoing, low-priority notification on screen while
 * listening. The companion's start sends an ACTION_START intent, using a foreground start on API
 * 26 and above, and stop asks the system to stop the service. onCreate makes sure the notification
 * channel exists before onStartCommand builds the notification and promotes the service with
 * startForeground. The action carried by the intent is only logged, so any start command has the
 * same effect, and reusing one notification ID means repeated starts update the notification
 * instead of adding a new one.
 */
package com.dordeza.foreground

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dordeza.MainActivity
import com.dordeza.R

/**
 * Foreground service d'écoute.
 *
 * Type de service : microphone + localisation.
 *
 * Tant que ce service tourne, la notification « Torren écoute » reste visible.
 *
 * Module JS associé : [ForegroundServiceBridge] (start/stop/isRunning).
 */
class TorrenForegroundService : Service() {

  companion object {
    const val ACTION_START = "com.dordeza.foreground.START"
    const val ACTION_STOP = "com.dordeza.foreground.STOP"
    const val NOTIF_CHANNEL_ID = "torren_listening"
    const val NOTIF_CHANNEL_NAME = "Écoute vocale Torren"
    const val NOTIF_ID = 9342

    /**
     * Type de foreground service (API 29+).
     */
    private val FOREGROUND_SERVICE_TYPE: Int by lazy {
      // MICROPHONE (128) | LOCATION (8) = 136
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
    }

    /** Lance le service. À appeler depuis n'importe où (module/bridge). */
    fun start(context: Context) {
      val intent = Intent(context, TorrenForegroundService::class.java).apply {
        action = ACTION_START
      }
      // After startForegroundService the service has to call startForeground promptly;
      // onStartCommand does this on every start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    /** Arrête le service. */
    fun stop(context: Context) {
      // No ACTION_STOP intent is sent; stopService ends the service directly, which leads to
      // onDestroy without going through onStartCommand.
      val intent = Intent(context, TorrenForegroundService::class.java)
      context.stopService(intent)
    }

    fun ensureNotificationChannel(context: Context) {
      // Notification channels exist only from API 26.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Once the channel exists it is not created again, so calling this on every onCreate has no
      // further effect.
      if (mgr.getNotificationChannel(NOTIF_CHANNEL_ID) != null) return
      val channel = NotificationChannel(
        NOTIF_CHANNEL_ID,
        NOTIF_CHANNEL_NAME,
        NotificationManager.IMPORTANCE_LOW, // pas de son
      ).apply {
        description = "Notification permanente pendant que Léa écoute."
        setShowBadge(false)
      }
      mgr.createNotificationChannel(channel)
    }

    fun buildNotification(context: Context, description: String): Notification {
      // Tap ouvre l'app.
      val openIntent = Intent(context, MainActivity::class.java).apply {
        // Together these flags bring an existing activity instance to the front instead of
        // stacking a new one on top of it.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      }
      // Request code 0 with UPDATE_CURRENT makes each call reuse the same PendingIntent, and
      // FLAG_IMMUTABLE is required for apps targeting API 31 and above.
      val pi = PendingIntent.getActivity(
        context,
        0,
        openIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )

      return NotificationCompat.Builder(context, NOTIF_CHANNEL_ID)
        .setContentTitle("🎙️ Torren écoute")
        .setContentText(description)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setContentIntent(pi)
        .build()
    }

    private const val TAG = "TorrenForegroundSvc"
  }

  override fun onCreate() {
    super.onCreate()
    Log.d(TAG, "onCreate")
    ensureNotificationChannel(this)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Log.d(TAG, "onStartCommand action=${intent?.action}")
    val notif = buildNotification(this, "Léa est prête.")
    // The overload that takes a service type exists from API 29; the type passed has to fall
    // within the types declared for the service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIF_ID, notif, FOREGROUND_SERVICE_TYPE)
    } else {
      startForeground(NOTIF_ID, notif)
    }
    // START_STICKY : Android redémarrera le service s'il est tué par le système.
    return Service.START_STICKY
  }

  override fun onDestroy() {
    Log.d(TAG, "onDestroy")
    super.onDestroy()
  }

  /**
   * Nothing is stopped here; the method only logs and then defers to the base implementation.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    Log.d(TAG, "onTaskRemoved — service still alive (stopWithTask=false)")
    super.onTaskRemoved(rootIntent)
  }
}
