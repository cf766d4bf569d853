/*
 * Runs an unbound foreground service that keeps the process in the foreground and the CPU awake
 * for the chat connection. onCreate registers a low-importance notification channel and builds an
 * ongoing notification that reopens MainActivity. It then promotes the service to the foreground
 * and takes a partial wake lock, which onDestroy releases. Start intents are ignored.
 */
package com.eldatix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class ConnectionService extends Service {
    /**
     * Set only at the end of onCreate and cleared in onDestroy, so it is null before creation
     * finishes and after destruction.
     */
    public PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it can only be started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                "eldatix_connection",
                "\u0424\u043e\u043d\u043e\u0432\u0430\u044f \u0441\u0432\u044f\u0437\u044c",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("");
        channel.setShowBadge(false);
        // The channel must exist before the notification below refers to its id.
        manager.createNotificationChannel(channel);

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and SINGLE_TOP
        // reuses the activity if it is already on top.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new Notification.Builder(this, "eldatix_connection")
                .setSmallIcon(R.drawable.ic_connection)
                .setContentTitle("")
                .setContentText("\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0447\u0430\u0442\u0430\u043c\u0438 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u043e")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // On Android 14 and later a foreground service type must be passed and must match the
        // manifest; older releases use the two-argument overload with the same notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(4101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        else startForeground(4101, notification);

        PowerManager.WakeLock lock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                getPackageName() + ":chat-connection"
        );
        // Without reference counting, one release frees the lock however many times it was
        // acquired.
        lock.setReferenceCounted(false);
        // Acquired with no timeout, so the lock stays held until onDestroy releases it.
        lock.acquire();
        wakeLock = lock;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The isHeld check avoids the exception that release throws on a lock that is no longer
        // held.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        super.onDestroy();
    }
}
