/*
 * A foreground service that only keeps an ongoing, low-importance notification visible while the
 * microphone is in use. Callers use the companion's start and stop. onStartCommand creates the
 * channel, builds the notification and promotes the service with the microphone foreground type.
 */
package com.eldatix.app.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground-сервис режима слушания: держит постоянное уведомление, пока
 * микрофон передаётся агенту. Запускается с типом microphone.
 */
class ListenService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 7
        private const val CHANNEL_ID = "listen"

        fun start(context: Context) {
            val intent = Intent(context, ListenService::class.java)
            // startForegroundService obliges the service to call startForeground quickly, and
            // onStartCommand does this right away.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ListenService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Режим слушания", NotificationManager.IMPORTANCE_LOW)
        )
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Агент слушает")
            .setContentText("Микрофон передаётся агенту, пока режим включён")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build()
        // The microphone type must match the type the service declares in the manifest, or
        // startForeground throws.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // START_NOT_STICKY: if the system kills the service, it is not restarted.
        return START_NOT_STICKY
    }
}
